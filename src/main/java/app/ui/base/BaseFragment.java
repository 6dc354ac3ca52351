/*
 * Base for fragments that inflate a layout once, inject views into annotated fields, and then run
 * subclass setup hooks. onAttach requires the host to be a BaseActivity and stores it.
 * onCreateView builds the view only on its first call and reuses it afterwards, detaching it from
 * its old parent first. onDestroy dismisses any loading dialog held in loadingDialog.
 */
package app.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import view.inject.ViewInjector;
import app.widget.dialog.LoadingDialog;

import com.syderix.qrscanner.activity.base.BaseActivity;

public abstract class BaseFragment extends Fragment {

    public BaseActivity activity;
    public LoadingDialog loadingDialog = null;
    public View rootView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseActivity){
            setActivity((BaseActivity)activity);
        }else {
            // Any other host fails at attach time, so subclasses can use activity as a
            // BaseActivity without type checks.
            throw new IllegalArgumentException("Argument 'activity' must be BaseActivity");
        }
    }

    public abstract int getLayoutResId();

    public abstract void setupViews(Bundle savedInstanceState);

    public abstract void setupListeners();

    public abstract void readArguments();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutResId(), null);
            // Injection runs first so the hooks see bound fields, and readArguments runs before
            // setupViews so the setup can depend on argument values.
            ViewInjector.inject(this, rootView);
            readArguments();
            setupViews(savedInstanceState);
            setupListeners();
        }
        if (activity == null) {
            // Fills the field from the host when it is still null at view creation.
            activity = (BaseActivity) getActivity();
        }
        // The view is cached, so detach it from any previous parent before reuse
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    public void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared after dismissing, so a second call does nothing.
            loadingDialog = null;
        }
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

}
