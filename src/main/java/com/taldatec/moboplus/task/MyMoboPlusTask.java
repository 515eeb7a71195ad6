/*
 * Adds UI-thread handling on top of AbsMoboplusTask2: an optional progress dialog shown while the
 * task runs, and a callback that receives the MoboPlusResponse. OnFinishedAction calls onSuccess
 * or onFailed according to the response's ok flag. DefaultOnFinishedAction implements onFailed by
 * showing the error through CommonErrorHandler with a fallback message.
 */
package com.taldatec.moboplus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taldatec.moboplus.util.CommonErrorHandler;

public abstract class MyMoboPlusTask<T> extends AbsMoboplusTask2<T> {

    public static abstract class OnFinishedAction<T> {
        public void onFinish(MoboPlusResponse<T, Throwable> result) {
            if (result.ok) {
                onSuccess(result.resultData);
            } else {
                onFailed(result.errorData);
            }
        }

        public abstract void onSuccess(T result);

        public abstract void onFailed(Throwable error);
    }

    public static abstract class DefaultOnFinishedAction<T> extends OnFinishedAction<T> {
        private Context context;
        private String defaultErrorMessage;

        public DefaultOnFinishedAction(Context context, String defaultErrorMessage) {
            this.context = context;
            this.defaultErrorMessage = defaultErrorMessage;
        }

        @Override
        public void onFailed(Throwable error) {
            CommonErrorHandler.showErrorMessage(context, error, defaultErrorMessage);
        }

        @Override
        public abstract void onSuccess(T result);
    }

    private ProgressDialog dlg;
    private OnFinishedAction<T> action;

    @Override
    protected void onPreExecute() {
        // dlg exists only when the constructor that takes a progress message was used.
        if (dlg != null)
            dlg.show();
        super.onPreExecute();
    }

    public MyMoboPlusTask(Context context, OnFinishedAction<T> action) {
        this.action = action;
    }

    public MyMoboPlusTask(Context context, OnFinishedAction<T> action, String progressDialogMessage) {
        this.action = action;
        dlg = new ProgressDialog(context);
        dlg.setMessage(progressDialogMessage);
        dlg.setCanceledOnTouchOutside(false);
        // Dismissing the dialog, for example with the back key since outside touches are ignored,
        // cancels the task. A cancelled AsyncTask skips onPostExecute, so the action is not
        // called.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancel(true);
            }
        });
    }

    @Override
    protected void onPostExecute(MoboPlusResponse<T, Throwable> result) {
        // Dismissing here also triggers the cancel listener, but by this point the background work
        // has already finished.
        if (dlg != null)
            dlg.dismiss();
        if (action != null) {
            action.onFinish(result);
        }
    }


}
