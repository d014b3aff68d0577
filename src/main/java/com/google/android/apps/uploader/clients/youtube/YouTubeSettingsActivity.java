/*
 * Provides the YouTube upload options screen for one or more files and fills in the
 * SettingsActivity hooks for that service. createContentView wires the title, tags, description,
 * access and location controls and restores their last choices from private preferences; small
 * listener classes save changes back and refresh the status line. When an upload is prepared,
 * getMediaDescription builds a request body from the field values through UploadUtils. It adds a
 * location taken from the video's stored coordinates or the device's last known fix. onCreate
 * closes the screen at once when both the locale country and the network country match the
 * restricted code.
 */
package com.google.android.apps.uploader.clients.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploadFileInfo;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.clients.SettingsActivity;

import java.util.Locale;

/**
 * Upload options page for video offerings.
 */
public class YouTubeSettingsActivity extends SettingsActivity {

    private EditText titleField;
    private EditText tagsField;
    private EditText descriptionField;
    private RadioButton publicButton;
    /**
     * Package-visible so LocationCheckListener and ExpanderClickListener can reach the checkbox
     * and the details view.
     */
    CheckBox locationCheckBox;
    View detailsView;
    private ImageView expanderArrow;
    private TextView statusText;
    private TextView headerLine1;

    public YouTubeSettingsActivity() {
        super();
    }

    /**
     * Shows the account and whether uploads will be public or private, and clears the line when no
     * account is chosen. It runs after creation, after access changes and after account changes.
     */
    final void updateStatus() {
        String account = getAccountName();
        if (!TextUtils.isEmpty(account)) {
            if (publicButton.isChecked()) {
                statusText.setText(getString(R.string.yt_status_public, account));
            } else {
                statusText.setText(getString(R.string.yt_status_private, account));
            }
        } else {
            statusText.setText(null);
        }
    }

    void setDetailsVisible(boolean visible) {
        detailsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        expanderArrow.setImageResource(visible ? R.drawable.expander_max : R.drawable.expander_min);
    }

    @Override
    public final int getResourceId(int resource) {
        // Maps SettingsActivity's resource keys to YouTube strings and integers; any key not
        // listed yields -1.
        switch (resource) {
            case TITLE:
                return R.string.yt_app_name;
            case MAX_SIZE:
                return R.integer.yt_max_file_size;
            case MAX_SIZE_MSG:
                return R.string.yt_toast_file_too_large;
            case TOAST_UPLOAD_QUEUED:
                return R.string.yt_confirmation_single;
            case TOAST_BULK_UPLOAD_QUEUED:
                return R.string.yt_confirmation_multiple;
            case DIALOG_FIRST_LIMIT:
                return R.string.yt_explanation_limit;
            default:
                return -1;
        }
    }

    @Override
    protected final View createContentView() {
        View rootView = getLayoutInflater().inflate(R.layout.youtube_settings_activity, null);

        headerLine1 = (TextView) rootView.findViewById(R.id.header_line_1);
        statusText = (TextView) rootView.findViewById(R.id.header_line_2);
        titleField = (EditText) rootView.findViewById(R.id.yt_title);
        View detailsExpander = rootView.findViewById(R.id.more_expander);
        expanderArrow = (ImageView) rootView.findViewById(R.id.more_arrow);
        detailsView = rootView.findViewById(R.id.details);
        tagsField = (EditText) rootView.findViewById(R.id.yt_tags);
        descriptionField = (EditText) rootView.findViewById(R.id.yt_description);
        publicButton = (RadioButton) rootView.findViewById(R.id.yt_public_access);
        RadioButton privateButton = (RadioButton) rootView.findViewById(R.id.yt_private_access);
        locationCheckBox = (CheckBox) rootView.findViewById(R.id.location);
        TextView termsView = (TextView) rootView.findViewById(R.id.yt_terms);
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

        // With more than one file the header shows the count, so 3 files fill the multiple-files
        // format with 3.
        if (getUploadCount() > 1) {
            headerLine1.setText(String.format(getString(R.string.yt_title_for_multiple), getUploadCount()));
        } else {
            headerLine1.setText(R.string.yt_title_for_single);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Details stay collapsed on first use; the saved flag is written only by onUploadComplete.
        setDetailsVisible(prefs.getBoolean("details_expanded", false));
        ExpanderClickListener expanderListener = new ExpanderClickListener(this);
        detailsExpander.setOnClickListener(expanderListener);
        expanderArrow.setOnClickListener(expanderListener);
        // Each saved choice is set before its listener is attached, so restoring it does not fire
        // a listener that would write it straight back. Access defaults to public and location to
        // off.
        publicButton.setChecked(prefs.getBoolean("last_public", true));
        publicButton.setOnCheckedChangeListener(new PublicCheckListener(this, prefs));
        // The private button is set to the opposite of the public one, so the pair agrees even
        // with the restored default.
        privateButton.setChecked(!publicButton.isChecked());
        // Must run after the saved access choice is restored, since updateStatus reads it.
        updateStatus();
        locationCheckBox.setChecked(prefs.getBoolean("last_location", false));
        locationCheckBox.setOnCheckedChangeListener(new LocationCheckListener(this, prefs));
        return rootView;
    }

    @Override
    protected final String getMediaDescription(UploadFileInfo file) {
        Resources resources = getResources();
        // The file's date as a long date followed by its time becomes the title when the title
        // field is empty.
        String dateTime = new StringBuilder(DateFormat.getLongDateFormat(this).format(file.getDate())).append(" ")
                .append(DateFormat.getTimeFormat(this).format(file.getDate())).toString();
        String title = UploadUtils.sanitizeText(titleField.getText().toString(), resources.getInteger(R.integer.yt_max_title_length), dateTime);
        String tags = UploadUtils.buildTags(tagsField.getText().toString(),
                resources.getInteger(R.integer.yt_min_tag_length), resources.getInteger(R.integer.yt_max_tag_length),
                resources.getInteger(R.integer.yt_max_total_tags_length), getString(R.string.yt_default_tag));
        String description = UploadUtils.sanitizeText(descriptionField.getText().toString(),
                resources.getInteger(R.integer.yt_max_description_length), getString(R.string.yt_default_description));
        Location location = null;
        // A location is looked up only when the box is checked, and the video's own stored
        // coordinates are tried first.
        if (locationCheckBox.isChecked()) {
            Uri videoUri = file.getUri();
            Cursor cursor = getContentResolver().query(videoUri, new String[]{"latitude", "longitude"}, null, null, null);
            if (cursor != null) {
                int latIndex = cursor.getColumnIndex("latitude");
                int lonIndex = cursor.getColumnIndex("longitude");
                // Missing columns or an empty result leave location null, which sends control to
                // the device fallback below.
                if (latIndex != -1 && lonIndex != -1 && cursor.moveToFirst()) {
                    location = new Location("VideoColumns");
                    location.setLatitude(cursor.getDouble(latIndex));
                    location.setLongitude(cursor.getDouble(lonIndex));
                    // A position at (0, 0) means the video has no recorded location
                    if (Math.abs(location.getLatitude()) < 1.0E-3D && Math.abs(location.getLongitude()) < 1.0E-3D) {
                        location = null;
                    }
                }
                cursor.close();
            }
            Log.d("MediaUploader", "Got video location " + location);
            if (location == null) {
                LocationManager locationManager =
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    // With enabledOnly false the chosen provider may be disabled; its last known
                    // fix can then be null, which still leads to the toast below.
                    String bestProvider = locationManager.getBestProvider(new Criteria(), false);
                    if (!TextUtils.isEmpty(bestProvider)) {
                        location = locationManager.getLastKnownLocation(bestProvider);
                    }
                } else {
                    Log.w("MediaUploader", "No location manager");
                }
                Log.d("MediaUploader", "Got current location " + location);
            }
            if (location == null) {
                // runOnUiThread lets the toast show even if this method is called off the main
                // thread; the upload still goes ahead without a location.
                runOnUiThread(new NoLocationToast(this));
            }
        }
        // Access follows the radio button at the moment of upload, not the saved preference.
        return UploadUtils.buildRequestBody(file.getName(), file.getMimeType(), title, tags, description, publicButton.isChecked(), location);
    }

    @Override
    protected final String getUploadUrl() {
        return "https://uploads.gdata.youtube.com/feeds/api/users/default/uploads";
    }

    @Override
    protected final String getClientId() {
        return "youtube";
    }

    @Override
    protected final String getFolder() {
        // With a title, the destination joins the app name and the title through the
        // destination_format string; otherwise it is just the app name.
        String appName = getString(R.string.yt_app_name);
        String title = titleField.getText().toString();
        if (!TextUtils.isEmpty(title)) {
            return String.format(getString(R.string.destination_format), appName, title);
        }
        return appName;
    }

    @Override
    protected final void onUploadComplete() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This is the only place the expander state is saved, so it is remembered across launches
        // only after an upload completes.
        editor.putBoolean("details_expanded", detailsView.getVisibility() == View.VISIBLE);
        editor.commit();
    }

    @Override
    protected final void saveLastAccount() {
        super.saveLastAccount();
        // The status line names the account, so it is refreshed whenever a new account is saved.
        updateStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UploaderApplication uploaderApp = (UploaderApplication) getApplication();
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Both the locale's country and the network's country must match before the screen closes;
        // a missing telephony service or an empty value counts as not restricted.
        boolean localeRestricted = !TextUtils.isEmpty(country) && "kr".contains(country.toLowerCase());
        TelephonyManager telephonyService =
                (TelephonyManager) uploaderApp.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountry = null;
        if (telephonyService != null) {
            networkCountry = telephonyService.getNetworkCountryIso();
        }
        boolean networkRestricted = !TextUtils.isEmpty(networkCountry) && "kr".contains(networkCountry.toLowerCase());
        boolean restricted = false;
        if (localeRestricted && networkRestricted) {
            Log.w("MediaUploader", "Country restricted " + country + " " + networkCountry);
            restricted = true;
        }
        // finish() closes the activity after super.onCreate has already run, and the toast tells
        // the user why.
        if (restricted) {
            Toast.makeText(this, R.string.yt_country_restricted, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
