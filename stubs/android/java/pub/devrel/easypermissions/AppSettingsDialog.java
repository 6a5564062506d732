// A small replacement of EasyPermissions' AppSettingsDialog (pub.devrel.easypermissions) for this
// build: the library is served only as 3.0.0, built on AndroidX, and this app uses the support
// library. Only the members the app calls are here.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * Tells the user why a permission that was denied for good is needed. Its positive button opens
 * this app's screen in the system settings, started for a result under the request code, from
 * the activity or support Fragment the dialog was built for.
 */
public class AppSettingsDialog {

    private final Activity mActivity;
    private final Fragment mFragment;
    private final String mRationale;
    private final String mTitle;
    private final String mPositiveButton;
    private final String mNegativeButton;
    private final DialogInterface.OnClickListener mNegativeListener;
    private final int mRequestCode;

    private AppSettingsDialog(Builder builder) {
        mActivity = builder.mActivity;
        mFragment = builder.mFragment;
        mRationale = builder.mRationale;
        mTitle = builder.mTitle;
        mPositiveButton = builder.mPositiveButton;
        mNegativeButton = builder.mNegativeButton;
        mNegativeListener = builder.mNegativeListener;
        mRequestCode = builder.mRequestCode;
    }

    public void show() {
        Activity activity = mFragment != null ? mFragment.getActivity() : mActivity;
        new AlertDialog.Builder(activity)
                .setTitle(mTitle)
                .setMessage(mRationale)
                .setCancelable(false)
                .setPositiveButton(mPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(mNegativeButton, mNegativeListener)
                .show();
    }

    private void openAppSettings() {
        Activity activity = mFragment != null ? mFragment.getActivity() : mActivity;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, mRequestCode);
        } else {
            mActivity.startActivityForResult(intent, mRequestCode);
        }
    }

    public static class Builder {

        private final Activity mActivity;
        private final Fragment mFragment;
        private final String mRationale;
        private String mTitle;
        private String mPositiveButton;
        private String mNegativeButton;
        private DialogInterface.OnClickListener mNegativeListener;
        private int mRequestCode;

        public Builder(Activity activity, String rationale) {
            mActivity = activity;
            mFragment = null;
            mRationale = rationale;
        }

        public Builder(Fragment fragment, String rationale) {
            mActivity = null;
            mFragment = fragment;
            mRationale = rationale;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeButton = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
