/*
 * Wraps an Intent that carries a request status, so the status can travel as a local broadcast.
 * The status is a parcelable extra under EXTRA_STATUS and defaults to ERequestStatusNone.
 */
package com.pr.software.beppegrillo.api;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class BeppeApiStatus {

    //request status, parcelable so it can be stored as an Intent extra
    public enum TRequestStatus implements Parcelable {
        ERequestInProgress,
        ERequestFinished,
        ERequestFailed,
        ERequestStatusNone;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as its ordinal, which createFromParcel maps back through values().
            // Reordering or inserting constants therefore changes how written values are read, and
            // an unknown ordinal throws.
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<TRequestStatus> CREATOR = new Parcelable.Creator<TRequestStatus>() {
            @Override
            public TRequestStatus createFromParcel(Parcel source) {
                return TRequestStatus.values()[source.readInt()];
            }

            @Override
            public TRequestStatus[] newArray(int size) {
                return new TRequestStatus[size];
            }
        };
    }

    private static final String EXTRA_STATUS = "EXTRA_STATUS";
    private Intent mIntent;

    public BeppeApiStatus (){
        this(null);
    }

    public BeppeApiStatus (Intent intent){
        // A null intent gets a fresh one. A given intent is kept as is, so the setters change the
        // caller's Intent.
        if (intent==null){
            mIntent = new Intent();
        }
        else {
            mIntent = intent;
        }
        // An existing status on a received intent is kept. Only a missing one gets the default.
        if (!mIntent.hasExtra(EXTRA_STATUS)){
            // The cast picks the Parcelable putExtra overload. An enum is also Serializable, so
            // the call would otherwise be ambiguous.
            mIntent.putExtra(EXTRA_STATUS, (Parcelable) TRequestStatus.ERequestStatusNone);
        }
    }

    public Intent getIntent(){
        return mIntent;
    }

    public String getAction() {
        return mIntent.getAction();
    }

    public void setAction(String action) {
        mIntent.setAction(action);
    }

    public void setStatus(TRequestStatus status){
        mIntent.putExtra(EXTRA_STATUS, (Parcelable) status);
    }

    public TRequestStatus getStatus() {
        return mIntent.getParcelableExtra(EXTRA_STATUS);
    }
}
