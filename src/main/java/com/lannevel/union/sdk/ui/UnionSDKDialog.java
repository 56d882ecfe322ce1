/*
 * Builds the confirm-download dialog. The content view is inflated, the app name and icon are
 * filled in from the AdInfo, and each button dismisses the dialog before calling the listener. The
 * dialog is returned unshown, so the caller decides when to show it.
 */
package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.ad.AdInfo;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

public final class UnionSDKDialog {
    private UnionSDKDialog() {
    }

    /**
     * Builds, without showing it, the dialog that asks before a download starts. It is built on
     * the current activity when there is one, since a dialog shows only on an activity.
     */
    public static Dialog showDownloadSureDialog(Context context, final OnDownloadDialogBtnClickListener listener,
            AdInfo adInfo) {
        Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
        // Uses the activity UnionActivityUtils last saw. Only when none is known is the dialog
        // built on the passed context.
        final Dialog dialog = new Dialog(activity != null ? activity : context);
        dialog.setContentView(R.layout.union_sdk_dialog_download_sure);
        ((TextView) dialog.findViewById(R.id.tv_app_name)).setText(adInfo.appName);
        // Glide is bound to the application context, so the icon load follows the application's
        // lifecycle rather than any activity's.
        Glide.with(context.getApplicationContext()).load(adInfo.iconUrl)
                .into((ImageView) dialog.findViewById(R.id.iv_app_icon));
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the dialog is gone before the listener runs, whatever the
                // listener then does.
                dialog.dismiss();
                listener.onCancel();
            }
        });
        dialog.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onDownload();
            }
        });
        return dialog;
    }

    public interface OnDownloadDialogBtnClickListener {
        void onCancel();

        void onDownload();
    }
}
