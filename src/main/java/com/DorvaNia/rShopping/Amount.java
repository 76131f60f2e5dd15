/*
 * Wraps a single double used for prices and quantities, reading it from user text and writing it
 * out through locale-aware formats. The formats, currency symbol and decimal separator are static
 * and shared by every instance. Each formatting or parsing path calls initFormats on first use,
 * which builds them from the locale held in preferences. resetFormats clears the cache so the next
 * call rebuilds it, for example after the locale preferences change. Parsing accepts either '.' or
 * ',' as the decimal mark and falls back to 0 for unreadable text.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.EditText;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

@SuppressWarnings({"SameReturnValue", "WeakerAccess"})
class Amount {
    // Built once by initFormats. preciseCurrencyFormat allows two more fraction digits than the
    // locale's currency, and a preference may cut currencyFormat to whole units.
    private static NumberFormat currencyFormat, numberFormat, preciseCurrencyFormat;
    private static String currencySymbol;
    private static char decimalSeparator;
    private double value;

    Amount(double value) {
        this.value = value;
    }

    Amount(Context context, View view) {
        this(context, ((EditText)view).getText().toString().trim());
    }

    Amount(Context context, String value) {
        parse(context, value);
    }

    Amount(Amount amount) {
        setValue(amount == null ? 0 : amount.value);
    }

    // The locale comes from two preference strings. When the country part is empty the device
    // locale is used instead, so a language alone never selects the locale.
    private static void initFormats(Context context) {
        Locale locale;
        String language = Prefs.FeatureFlag.RSS_LOCALE_LANGUAGE.getString(context);
        String country = Prefs.FeatureFlag.RSS_LOCALE_COUNTRY.getString(context);
        locale = new Locale(language, country);
        if (locale.getCountry().length() == 0)
            locale = Locale.getDefault();
        numberFormat = NumberFormat.getNumberInstance(locale);
        currencyFormat = NumberFormat.getCurrencyInstance(locale);

        try {
            // Some NumberFormat implementations reject setRoundingMode; the error is swallowed and
            // the default rounding stays.
            currencyFormat.setRoundingMode(RoundingMode.HALF_UP);
        } catch (UnsupportedOperationException | AssertionError | IllegalArgumentException ignored) {}

        preciseCurrencyFormat = NumberFormat.getCurrencyInstance(locale);
        // For a currency with 2 fraction digits this allows up to 4, so 1.2345 keeps all its
        // digits.
        preciseCurrencyFormat.setMaximumFractionDigits(preciseCurrencyFormat.getMaximumFractionDigits() + 2);

        try {
            // Falls back to the device locale's symbol, then to "$", when Currency.getInstance
            // throws for the locale.
            currencySymbol = Currency.getInstance(locale).getSymbol(locale).trim();
        } catch (IllegalArgumentException e) {
            try {
                currencySymbol = Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
            } catch (IllegalArgumentException ignored) {
                currencySymbol = "$";
            }
        }

        // The first non-digit after a digit in a formatted 1.1 is the decimal separator
        String number = currencyFormat.format(1.1).replace(currencyFormat.getCurrency().getSymbol(), "").trim();
        {
            // Runs before the fraction digits may be set to zero below, so 1.1 still prints a
            // fraction. Example: "1,10" gives ',' and "1.10" gives '.'.
            char[] c = number.toCharArray();
            boolean digit = false;
            for (char cc : c) {
                if (Character.isDigit(cc))
                    digit = true;
                else if (digit) {
                    decimalSeparator = cc;
                    break;
                }
            }
        }

        // With decimal prices off, currencyFormat prints whole units, rounding half up where
        // supported: 2.5 becomes 3.
        if (!Prefs.FeatureFlag.RSS_DECIMAL_PRICES.isEnabled(context)) {
            currencyFormat.setMaximumFractionDigits(0);
            currencyFormat.setMinimumFractionDigits(0);
        }
    }

    static NumberFormat getCurrencyFormat(Context context) {
        if (numberFormat == null)
            initFormats(context);
        return currencyFormat;
    }

    static String getListSeparator(Context context) {
        // When ',' is the decimal mark, lists use "; " so that "1,5; 2,5" stays readable.
        return getDecimalSeparator(context) == ',' ? "; " : ", ";
    }

    static char getDecimalSeparator(Context context) {
        if (currencyFormat == null)
            initFormats(context);
        return decimalSeparator;
    }

    static void setNumberInputOnly(EditText view) {
        view.setSingleLine();
        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Accepts both '.' and ',' whatever the locale; parse turns either one into a decimal
        // point.
        view.setKeyListener(new NumberKeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }

            @Override
            protected char[] getAcceptedChars() {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.', ','};
            }
        });
    }

    // Clears the cached formats so they are rebuilt on next use.
	static void resetFormats() {
		currencyFormat = null;
        numberFormat = null;
        currencySymbol = null;
	}

    @Override
    public boolean equals(Object o) {
        // Values are equal when they round to the same 5 decimal places: 1.000001 and 1.000004
        // both become 100000.
        if (!(o instanceof Amount))
            return false;
        return (int)(value * 100000 + 0.5) == (int)(((Amount)o).value * 100000 + 0.5);
    }

    Amount setValue(double value) {
        this.value = value;
        return this;
    }

    Amount parseFromView(Context context, View view) {
        return parse(context, ((EditText)view).getText().toString().trim());
    }

    // Spaces are removed. When both '.' and ',' appear, the one that is not the locale's decimal
    // mark is taken as grouping and dropped, then any ',' becomes '.'. With ',' as the mark,
    // "1.234,5" becomes 1234.5; with '.', "1,234.5" gives the same. A single ',' is always read as
    // a decimal point, so "2,5" is 2.5.
    Amount parse(Context context, String value) {
        char decimalSeparator = getDecimalSeparator(context);
        value = value.replace(" ", "");
        if (value.contains(",") && value.contains(".")) {
            if (decimalSeparator == '.')
                value = value.replace(",", "");
            else
                value = value.replace(".", "");
        }
        value = value.replace(",", ".");
        try {
            // The text is parsed as a double. Text that cannot be parsed yields 0.
            this.value = Double.valueOf(value);
        } catch (NumberFormatException e) {
            this.value = 0;
        }
        return this;
    }

    double getValue() {
        return value;
    }

    String formatIfPositive(Context context) {
        return value > 0 ? formatDigits(context) : "";
    }

    // Uses the precise format and keeps only digits and the decimal separator, dropping symbol and
    // grouping. In an en-US locale, 1234.5 formats as "$1,234.50" and returns "1234.50". Negative
    // values give an empty string.
    String formatDigits(Context context) {
        if (currencyFormat == null)
            initFormats(context);
        if (value >= 0) {
            String result = preciseCurrencyFormat.format(value).trim();
            StringBuilder sb = new StringBuilder();
            for (char c : result.toCharArray())
                if (Character.isDigit(c) || c == decimalSeparator)
                    sb.append(c);
            return sb.toString();
        } else
            return "";
    }

    String formatWithoutCents(Context context) {
        String s;
        if (value > 0) {
            if (currencyFormat == null)
                initFormats(context);
            // Temporarily drop the two extra fraction digits of the precise format
            preciseCurrencyFormat.setMaximumFractionDigits(preciseCurrencyFormat.getMaximumFractionDigits() - 2);
            s = formatDigits(context);
            // Restored right after because the format is shared by every instance. With a 2-digit
            // currency, 3.14159 gives "3.14".
            preciseCurrencyFormat.setMaximumFractionDigits(preciseCurrencyFormat.getMaximumFractionDigits() + 2);
        } else
            s = "";
        return s;
    }

    String formatNumber(Context context, boolean returnERIfZero) {
        if (numberFormat == null)
            initFormats(context);
        String result;
        // Whole numbers use Integer.toString, so 2.0 prints "2" with no grouping; other values go
        // through numberFormat. When returnERIfZero is set, zero and negative values print as 1.
        if (value > 0 || !returnERIfZero)
            result = (int)value == value ?
                    Integer.toString((int)value) :
                    numberFormat.format(value);
        else
            result = numberFormat.format(1);
        StringBuilder sb = new StringBuilder();
        // Keeps digits, '.', ',' and '-', so grouping marks that are '.' or ',' survive: 1234.5 in
        // an en-US locale gives "1,234.5".
        for (char c : result.toCharArray())
            if (Character.isDigit(c) || c == '.' || c == ',' || c == '-')
                sb.append(c);
        return sb.toString();
    }

    double getPositiveValue() {
        return value > 0 ? value : 0;
    }

    String formatCurrency(Context context) {
        if (currencyFormat == null)
            initFormats(context);
        // Negative values print as zero.
        return currencyFormat.format(getPositiveValue()).trim();
    }

    String formatPrecise(Context context) {
        if (currencyFormat == null)
            initFormats(context);
        return preciseCurrencyFormat.format(getPositiveValue()).trim();
    }

    double getValueOrOne() {
        return value > 0 ? value : 1;
    }

    String formatOrOne(Context context) {
        if (numberFormat == null)
            initFormats(context);
        // Zero or negative values print as 1.
        return numberFormat.format(getValueOrOne()).trim();
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
