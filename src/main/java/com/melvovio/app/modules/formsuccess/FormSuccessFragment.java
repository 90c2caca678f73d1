/*
 * Shows a confirmation screen after a form is submitted. onCreate sets the header before any view
 * exists. onViewCreated fills the message, either from the "ConfirmationText" argument or from a
 * localized default, and styles the Done button with localized colours. A tap on Done goes back.
 */
package com.melvovio.app.modules.formsuccess;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aventri.climateworks300001428.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ActivityLauncher;
import com.melvovio.app.utils.FragmentUtils;
import com.melvovio.app.utils.LocalizationUtils.Localizer;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;

/**
 * The fragment is its own click listener, and only bt_done registers it, so every click it
 * receives means Done.
 */
public class FormSuccessFragment extends BaseFragment implements View.OnClickListener {
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_form_success, container, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentUtils.setHeader(this, FragmentUtils.createHeader("44", "Submit", null));
    }

    @Override
    public void onClick(final View v) {
        ActivityLauncher.goBack(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView tvSuccess = view.findViewById(R.id.tv_form_success);
        tvSuccess.setTextColor(Localizer.getColor("textcolor"));
        // With no arguments, this empty string fails the blank check, so the localized default
        // message is shown.
        String confirmationText = "";
        final Bundle bundle = getArguments();
        if (bundle != null) {
            confirmationText = bundle.getString("ConfirmationText");
        }
        tvSuccess.setText(StringUtils.isBlank(confirmationText) ? Localizer.getString("form_label_submission_successful") : confirmationText);
        final View ivImage = view.findViewById(R.id.iv_success);
        ivImage.setContentDescription(Localizer.getString("general_label_image"));
        final Button btDone = view.findViewById(R.id.bt_done);
        btDone.setText(Localizer.getString("general_action_done"));
        final int textColor = Localizer.getColor("textcolorButtons");
        final int backgroundColour = Localizer.getColor("buttonBackgroundColor");
        btDone.setTextColor(textColor);
        // The cast requires the button's layout background to be a GradientDrawable; any other
        // drawable throws ClassCastException here.
        final GradientDrawable shape = (GradientDrawable) btDone.getBackground();
        shape.setColor(backgroundColour);
        shape.setCornerRadius(10f);
        btDone.setTypeface(null, Typeface.BOLD);
        btDone.setOnClickListener(this);
        // Runs after all the per-view setup above and is passed the whole view tree.
        ViewUtils.prepareViews((ViewGroup) view);
    }
}
