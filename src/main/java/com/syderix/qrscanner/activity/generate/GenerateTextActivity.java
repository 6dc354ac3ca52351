/*
 * Collects the fields for one QR code type, chosen by the intent's type extra, and hands them to
 * the result screen. initData shows only the inputs that type needs, initListeners tracks the
 * Wi-Fi encryption choice, and onGenerateCode dispatches through generateByType to one generator
 * per type. Each generator checks its required fields, marks the first empty one with an error and
 * stops; otherwise it passes the values to IntentLauncher.startGenerateResult in a fixed order per
 * type, together with a type title.
 */
package com.syderix.qrscanner.activity.generate;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.cardview.widget.CardView;

import app.qr.util.IntentLauncher;

import com.syderix.qrscanner.activity.base.BaseActivity;
import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;
import com.syderix.qrscanner.view.TitleView;

public class GenerateTextActivity extends BaseActivity {

    @ViewId(R.id.view_title)
    public TitleView titleView;

    @ViewId(R.id.tv_sub_title)
    public TextView subTitleView;

    @ViewId(R.id.cv_wifi)
    public CardView wifiCard;

    @ViewId(R.id.edit_content)
    public EditText contentEdit;

    @ViewId(R.id.edit_name)
    public EditText nameEdit;

    @ViewId(R.id.edit_number)
    public EditText numberEdit;

    @ViewId(R.id.edit_email_address)
    public EditText emailEdit;

    @ViewId(R.id.edit_email_subject)
    public EditText subjectEdit;

    @ViewId(R.id.edit_address)
    public EditText addressEdit;

    @ViewId(R.id.edit_ssid)
    public EditText ssidEdit;

    @ViewId(R.id.edit_pwd)
    public EditText passwordEdit;

    @ViewId(R.id.rg_wifi)
    public RadioGroup encryptGroup;

    // 0 text, 1 URL, 2 telephone, 3 SMS, 4 e-mail, 5 Wi-Fi, 6 contact
    public int codeType;
    /**
     * Localized label of the chosen Wi-Fi encryption: WPA from initData until the radio group
     * changes it. It is passed as the second Wi-Fi field, not trimmed.
     */
    public String encryption;


    @Override
    public void initData(Bundle savedInstanceState) {
        titleView.setTitle(R.string.code_generate);
        encryption = getString(R.string.encrypt_wpa);
        // Only the inputs a type reads are made visible. Contact and Wi-Fi hide contentEdit
        // because their generators never read it, while e-mail keeps it as the message body.
        switch (codeType) {
            case 0:
                subTitleView.setText(R.string.text_qr_code);
                break;
            case 1:
                subTitleView.setText(R.string.url_qr_code);
                subTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_url, 0, 0, 0);
                // Sets text rather than a hint, so the field opens prefilled and that text is
                // accepted if left unchanged.
                contentEdit.setText(R.string.url_tip);
                break;
            case 2:
                subTitleView.setText(R.string.telephone_qr_code);
                subTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_phone, 0, 0, 0);
                contentEdit.setHint(R.string.number_tip);
                // Telephone reuses contentEdit with a phone keyboard.
                contentEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 3:
                subTitleView.setText(R.string.sms_qr_code);
                subTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sms, 0, 0, 0);
                numberEdit.setVisibility(View.VISIBLE);
                contentEdit.setHint(R.string.sms_tip);
                break;
            case 4:
                subTitleView.setText(R.string.email_qr_code);
                subTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
                emailEdit.setVisibility(View.VISIBLE);
                subjectEdit.setVisibility(View.VISIBLE);

                break;
            case 6:
                subTitleView.setText(R.string.contact_qr_code);
                subTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contact, 0, 0, 0);
                nameEdit.setVisibility(View.VISIBLE);
                numberEdit.setVisibility(View.VISIBLE);
                emailEdit.setVisibility(View.VISIBLE);
                emailEdit.setHint(R.string.email_tip);
                addressEdit.setVisibility(View.VISIBLE);
                contentEdit.setVisibility(View.GONE);
                break;
            case 5:
                subTitleView.setText(R.string.wifi_qr_code);
                subTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi, 0, 0, 0);
                ssidEdit.setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.VISIBLE);
                wifiCard.setVisibility(View.VISIBLE);
                contentEdit.setVisibility(View.GONE);
                break;
            default:
        }
    }

    @Override
    public void parseIntent() {
        codeType = getIntent().getIntExtra("type", 0);
    }

    @Override
    public void initListeners() {
        titleView.setListener(this);
        encryptGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                // Unknown ids keep the previous value.
                switch (id) {
                    case R.id.rb_wep:
                        encryption = getString(R.string.encrypt_wep);
                        break;
                    case R.id.rb_wpa:
                        encryption = getString(R.string.encrypt_wpa);
                        break;
                    case R.id.rb_none:
                        encryption = getString(R.string.encrypt_none);
                        break;
                    default:
                }
            }
        });
    }

    /**
     * Telephone (2) has no branch of its own and goes through generateTextCode, like text and
     * unknown types.
     */
    public final void generateByType() {
        if (codeType == 1) {
            generateUrlCode();
        } else if (codeType == 3) {
            generateSmsCode();
        } else if (codeType == 4) {
            generateEmailCode();
        } else if (codeType == 5) {
            generateWifiCode();
        } else if (codeType == 6) {
            generateContactCode();
        } else {
            generateTextCode();
        }
    }

    public final void generateTextCode() {
        String content = contentEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            contentEdit.setError(getString(R.string.input_barcode_tip));
            return;
        }
        // The title passed is the text title for every type routed here, telephone included.
        IntentLauncher.startGenerateResult(this, codeType, getString(R.string.text_qr_code), content.trim());
    }

    /**
     * Name and number are required and checked in that order, so only the first missing one gets
     * an error; e-mail and address may be empty. Values go out as name, number, e-mail, address,
     * with the number passed as typed.
     */
    public final void generateContactCode() {
        String name = nameEdit.getText().toString();
        String number = numberEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String address = addressEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            nameEdit.setError(getString(R.string.name_require_tip));
            return;
        }
        if (TextUtils.isEmpty(number)) {
            numberEdit.setError(getString(R.string.number_require_tip));
            return;
        }
        IntentLauncher.startGenerateResult(this, codeType, getString(R.string.contact_qr_code),
                name.trim(), number, email.trim(), address.trim());
    }

    /**
     * Only the address is required; subject and body may be empty and go out in the order address,
     * subject, body.
     */
    public final void generateEmailCode() {
        String content = contentEdit.getText().toString();
        String address = emailEdit.getText().toString();
        String subject = subjectEdit.getText().toString();
        if (TextUtils.isEmpty(address)) {
            emailEdit.setError(getString(R.string.email_require_tip));
            return;
        }
        IntentLauncher.startGenerateResult(this, codeType, getString(R.string.email_qr_code),
                address.trim(), subject.trim(), content.trim());
    }


    /**
     * The number is checked before the message, so with both empty only the number field shows an
     * error; the number is passed as typed.
     */
    public final void generateSmsCode() {
        String content = contentEdit.getText().toString();
        String number = numberEdit.getText().toString();
        if (TextUtils.isEmpty(number)) {
            numberEdit.setError(getString(R.string.number_tip));
            return;
        }
        if (TextUtils.isEmpty(content)) {
            contentEdit.setError(getString(R.string.sms_tip));
            return;
        }
        IntentLauncher.startGenerateResult(this, codeType, getString(R.string.sms_qr_code), number,
                content.trim());
    }


    /**
     * Same emptiness check as text; only the title differs.
     */
    public final void generateUrlCode() {
        String content = contentEdit.getText().toString();
        if (TextUtils.isEmpty(content)) {
            contentEdit.setError(getString(R.string.input_barcode_tip));
            return;
        }
        IntentLauncher.startGenerateResult(this, codeType, getString(R.string.url_qr_code), content.trim());

    }

    /**
     * Only the SSID is required; an empty password is passed as an empty string. The order is
     * SSID, encryption, password.
     */
    public final void generateWifiCode() {
        String ssid = ssidEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(ssid)) {
            ssidEdit.setError(getString(R.string.ssid_require_tip));
            return;
        }
        IntentLauncher.startGenerateResult(this, codeType, getString(R.string.wifi_qr_code), ssid.trim(),
                encryption, password.trim());
    }


    @Override
    public int getLayoutResId() {
        return R.layout.activity_generate_text;
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is ignored.
     */
    public void onGenerateCode(View view) {
        generateByType();
    }
}
