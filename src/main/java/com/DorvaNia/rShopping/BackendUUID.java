/*
 * Carries an account's uuid, name and info strings and passes them between Android components as a
 * Parcelable. Values come either from another UuidSource or, failing that, from just the account
 * name of a StoreContext, and are read back through the UuidSource getters. Parceling writes each
 * string behind an int flag, and the Parcel constructor must read the three pairs in the same
 * uuid, name, info order.
 */
package com.DorvaNia.rShopping;

import android.os.Parcel;
import android.os.Parcelable;

class BackendUUID implements Parcelable, Backend.UuidSource
{
    private String      uuid;
    private String      name;
    private String      info;

    /**
     * A non-null source wins and supplies all three values; with only a context just the name is
     * set, and with both null every field stays null.
     */
    BackendUUID( Backend.UuidSource source, StoreContext context )
    {
        if( source != null )
        {
            uuid = source.getUuid();
            name = source.getName();
            info = source.getInfo();
        }
        else if( context != null )
        {
            name = context.accountName;
        }
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    @Override
    public String getInfo()
    {
        return info;
    }

    @Override
    public String getName()
    {
        return name;
    }

/****************        Parcelable Implementation         ****************/

    public static final   Parcelable.Creator<BackendUUID>   CREATOR =
    new   Parcelable.Creator<BackendUUID>() {
        public   BackendUUID   createFromParcel( Parcel source )
        {
            return   new   BackendUUID( source );
        }

        public   BackendUUID[]   newArray( int size )
        {
            return   new   BackendUUID[ size ];
        }
    };

    // each value is preceded by a flag telling whether it was written
    protected BackendUUID( Parcel source )
    {
        // A zero flag means nothing follows for that field, which then stays null.
        if( source.readInt() != 0 )
            uuid = source.readString();

        if( source.readInt() != 0 )
            name = source.readString();

        if( source.readInt() != 0 )
            info = source.readString();
    }

    @Override
    public void   writeToParcel( Parcel dest, int flags )
    {
        if( dest != null )
        {
            // Null and empty values both write only a 0 flag, so an empty string comes back as
            // null after unparceling.
            if( uuid != null && uuid.length() != 0 )
            {
                dest.writeInt( 1 );
                dest.writeString( uuid );
            }
            else
                dest.writeInt( 0 );

            if( name != null && name.length() != 0 )
            {
                dest.writeInt( 1 );
                dest.writeString( name );
            }
            else
                dest.writeInt( 0 );

            if( info != null && info.length() != 0 )
            {
                dest.writeInt( 1 );
                dest.writeString( info );
            }
            else
                dest.writeInt( 0 );
        }
    }

    @Override
    public int   describeContents()
    {
        return  0;
    }
}
