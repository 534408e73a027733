// Replacement for the CountryCodePicker library (com.hbb20:ccp): a country-code chooser built from the platform's
// country list (java.util.Locale ISO countries, English names) and the platform's phone-number library
// (com.android.i18n.phonenumbers in android-all) for dial codes and number checks. It shows the selected country as
// "US +1"; a tap opens a list of all countries to pick from. The registered EditText holds the carrier number.
// Number auto-formatting is not done: the field is left as typed. No custom XML attributes.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.widget.EditText;
import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends AppCompatTextView {
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final List<String> codes = new ArrayList<>();
    private String selected;
    private EditText carrierNumberEditText;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (String iso : Locale.getISOCountries()) {
            if (phoneUtil.getCountryCodeForRegion(iso) != 0) codes.add(iso);
        }
        Collections.sort(codes, (a, b) -> nameOf(a).compareTo(nameOf(b)));
        if (!setCountryForNameCode(Locale.getDefault().getCountry()) && !codes.isEmpty()) setCountryForNameCode(codes.get(0));
        setOnClickListener(v -> {
            String[] items = new String[codes.size()];
            for (int i = 0; i < items.length; i++) items[i] = nameOf(codes.get(i)) + " (+" + phoneUtil.getCountryCodeForRegion(codes.get(i)) + ")";
            new AlertDialog.Builder(getContext()).setItems(items, (d, which) -> setCountryForNameCode(codes.get(which))).show();
        });
    }

    private static String nameOf(String iso) { return new Locale("", iso).getDisplayCountry(Locale.ENGLISH); }

    /** Selects a country by its ISO code (also test-usable); false if the code is not in the list. */
    public boolean setCountryForNameCode(String nameCode) {
        if (nameCode == null) return false;
        String iso = nameCode.toUpperCase(Locale.ROOT);
        if (!codes.contains(iso)) return false;
        selected = iso;
        setText(iso + " +" + phoneUtil.getCountryCodeForRegion(iso));
        return true;
    }

    public void registerCarrierNumberEditText(EditText editText) { carrierNumberEditText = editText; }

    public void setNumberAutoFormattingEnabled(boolean enabled) {}

    /** Selects the country of the SIM, else of the network, else of the default locale. */
    public void setAutoDetectedCountry(boolean autoDetect) {
        if (!autoDetect) return;
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && (setCountryForNameCode(tm.getSimCountryIso()) || setCountryForNameCode(tm.getNetworkCountryIso()))) return;
        setCountryForNameCode(Locale.getDefault().getCountry());
    }

    public String getSelectedCountryNameCode() { return selected; }

    public String getSelectedCountryName() { return nameOf(selected); }

    private Phonenumber.PhoneNumber parsed() {
        if (carrierNumberEditText == null) return null;
        try {
            return phoneUtil.parse(carrierNumberEditText.getText().toString(), selected);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public boolean isValidFullNumber() {
        Phonenumber.PhoneNumber n = parsed();
        return n != null && phoneUtil.isValidNumberForRegion(n, selected);
    }

    /** Dial code and national number, digits only. */
    public String getFullNumber() {
        Phonenumber.PhoneNumber n = parsed();
        if (n != null) return n.getCountryCode() + phoneUtil.getNationalSignificantNumber(n);
        String typed = carrierNumberEditText == null ? "" : carrierNumberEditText.getText().toString().replaceAll("\\D", "");
        return phoneUtil.getCountryCodeForRegion(selected) + typed;
    }

    public String getFullNumberWithPlus() { return "+" + getFullNumber(); }
}
