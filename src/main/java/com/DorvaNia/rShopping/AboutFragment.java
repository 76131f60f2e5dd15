package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DorvaNia.rShopping.Prefs.FeatureFlag;

/** Shows the about preferences: the welcome, update and privacy policy messages, feedback,
 * contact by e-mail and rating the application in the market. */
public class AboutFragment extends PagedPreferenceFragment {
  /** The preferences shown on this page. */
  private static final FeatureFlag[] aboutItems = {
      FeatureFlag.RSS_ABOUT_RSHOPPING_LIST,
      FeatureFlag.RSS_EVANGELIZE,
      FeatureFlag.RSS_RATE_THIS_APP,
      FeatureFlag.RSS_CONTACT,
      FeatureFlag.RSS_UPDATE_MESSAGE,
      FeatureFlag.RSS_WELCOME_MESSAGE,
      FeatureFlag.RSS_PRIVACY_POLICY
  };

  public AboutFragment() {
    super();
  }

  AboutFragment(int nextPage) {
    super(nextPage);
  }

  /** Shows the dialog for an about page: 1 welcome, 2 update, 3 privacy policy, 4 feedback. */
  private void showAboutPage(int resource) {
    androidx.fragment.app.DialogFragment fragment = null;
    // Any number other than 1 to 4 leaves fragment null, and nothing is shown.
    switch (resource) {
      case 1:
        fragment = MessageDialogFragment.newInstance(
            resource, R.string.wel_one_title, R.string.wel_one_file, 2131886320);
        break;
      case 2:
        fragment = MessageDialogFragment.newInstance(
            resource, R.string.wel_two_title, R.string.wel_two_file, 2131886321);
        break;
      case 3:
        fragment = MessageDialogFragment.newInstance(
            resource, R.string.privacy_policy, R.string.privacy_policy_file, 0);
        break;
      case 4:
        fragment = new FeedbackFragment();
        break;
    }
    // The tag is "About" plus the page number, e.g. "About3", so each page has its own tag.
    if (fragment != null)
      fragment.show(getChildFragmentManager(), "About".concat(Integer.toString(resource)));
  }

  /** Opens the application's page in the market. */
  private static void openMarketPage(@NonNull Context context) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    // The market: scheme needs an installed store app to open it. Without one, startActivity
    // throws ActivityNotFoundException.
    final String url = "market://details?id=com.example.shopping";
    intent.setData(Uri.parse(url));
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException exception) {
      /* No app can open the market page; nothing is shown. */
    }
  }

  /**
   * The runnable keeps the given context and uses it when it runs.
   */
  static Runnable marketPageAction(@NonNull Context context) {
    // Take the user to the market page of the application.
    return () -> openMarketPage(context);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragmentRootView = inflater.inflate(R.layout.fragment_about, container, false);
    recyclerView = fragmentRootView.findViewById(R.id.about_list);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    Bundle args = getArguments();
    androidx.fragment.app.FragmentActivity activity = getActivity();
    // Without arguments, or when hosted outside PreferencesActivity, no adapter is set and the
    // list stays empty. A missing "PFA_page" key reads as 0.
    if (args != null && activity instanceof PreferencesActivity) {
      recyclerView.setAdapter(new AboutAdapter((PreferencesActivity)activity, args.getInt("PFA_page")));
    }
    return fragmentRootView;
  }

  @Override
  public FeatureFlag[] getChoices() {
    return aboutItems;
  }

  /** Adapter for the about preferences. */
  private class AboutAdapter extends PreferenceListAdapter {
    AboutAdapter(PreferencesActivity activity, int nextPage) { super(activity, nextPage, getChoices()); }

    /** Shows welcome. */
    private void showPageOne() {
      showAboutPage(1);
    }

    /** Shows update heading. */
    private void showPageTwo() {
      showAboutPage(2);
    }

    /** Shows privacy policy. */
    private void showPageThree() {
      showAboutPage(3);
    }

    /** Shows the Feedback Fragment. */
    private void showPageFour() {
      showAboutPage(4);
    }

    /* Searches the phone for an e-mail app and passes to it a set to: address and default subject. */
    private void sendContactEmail(@NonNull Context context) {
      final String email = "contact@shopping.example";
      Intent intent = new Intent(Intent.ACTION_SEND);
      // The chooser lists only apps that accept this MIME type.
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
      String subject = Prefs.resolveString(context, R.string.contact_subject);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      // Catch when there are no activities to handle sending an e-mail.
      try {
        // createChooser makes the user pick an app each time instead of using a default.
        AboutFragment.this.startActivity(Intent.createChooser(intent, AboutFragment.this.getString(R.string.send_email)));
      }
      catch (ActivityNotFoundException ignore) {
      }
    }

    /** {@inheritDoc} Handles items in this fragment whose execution differs from the super class. */
    @Override
    Runnable createAction(FeatureFlag feature) {
      // The context is read when the action is created, not when it runs, and the lambdas below
      // keep it.
      final Context context = AboutFragment.this.getContext();
      Runnable action;
      switch(feature) {
        case RSS_UPDATE_MESSAGE:
          action = this::showPageTwo;
          break;
        case RSS_WELCOME_MESSAGE:
          action = this::showPageOne;
          break;
        // Both the about item and the evangelize item open the feedback page.
        case RSS_ABOUT_RSHOPPING_LIST:
        case RSS_EVANGELIZE:
          action = this::showPageFour;
          break;
        case RSS_CONTACT:
          // Lets the user e-mail a question.
          action = () -> sendContactEmail(context);
          break;
        case RSS_PRIVACY_POLICY:
          action = this::showPageThree;
          break;
        case RSS_RATE_THIS_APP:
          action = marketPageAction(context);
          break;
        default:
          // Features not listed here get the superclass's action.
          action = super.createAction(feature);
      }
      return action;
    }

    /* {@inheritDoc} */
    @Override
    String bindSubtitle(FeatureFlag feature, String summary) {
      return super.bindSubtitle(feature, summary);
    }
  }
}
