/*
 * Supplies the YouTube parts of the shared upload settings screen: the uploader type key, the
 * authorization provider the application holds for that key, a form with title, tags, description
 * and a public-access checkbox, and the resource ids the base screen asks for. getSettingsView
 * inflates the form and stores its widgets in fields. onStart and getSettings later read those
 * fields, so they rely on the view having been built first. getSettings turns the form into string
 * values under fixed keys.
 */
package com.google.android.apps.uploader.youtube;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.uploader.R;
import com.google.android.apps.uploader.UploaderApplication;
import com.google.android.apps.uploader.common.AuthorizationProvider;
import com.google.android.apps.uploader.common.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

public class YouTubeSettingsActivity extends SettingsActivity {
    /**
     * Form widgets, assigned in getSettingsView.
     */
    private EditText title;
    private EditText tags;
    private EditText description;
    private CheckBox publicAccess;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected String getUploaderType() {
        // Also the key for the provider lookup below, and the string MasfServerLog maps to its
        // YouTube uploader type.
        return "com.google.android.apps.uploader.youtube";
    }
    
    @Override
    protected AuthorizationProvider getAuthorizationProvider() {
        UploaderApplication app = UploaderApplication.getInstance();
        return app.getAuthorizationProvider(getUploaderType());
    }
    
    @Override
    protected View getSettingsView() {
        View view = getLayoutInflater().inflate(R.layout.youtube_settings_fields, null);
        
        title = (EditText) view.findViewById(R.id.yt_title);
        tags = (EditText) view.findViewById(R.id.yt_tags);
        description = (EditText) view.findViewById(R.id.yt_description);
        publicAccess = (CheckBox) view.findViewById(R.id.yt_public_access);
        TextView termsOfService = (TextView) view.findViewById(R.id.yt_terms);
        
        // make the link clickable
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());

        // request the focus on the title
        title.requestFocus();
        
        return view;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // A screen that the intent closed has no file to describe.
        if (isFinishing()) {
            return;
        }
        
        // This runs each time the screen starts, so the title field is set to getDefaultTitle at
        // every start.
        title.setText(getDefaultTitle());
    }
    
    @Override
    protected Map<String, String> getSettings() {
        HashMap<String, String> settings = new HashMap<String, String>();
        
        settings.put("VIDEO_TITLE", title.getText().toString());
        settings.put("VIDEO_TAGS", tags.getText().toString());
        settings.put("VIDEO_DESCRIPTION", description.getText().toString());
        // Stored as the text true or false; the other values are the raw field text and may be
        // empty.
        settings.put("VIDEO_PUBLIC_ACCESS",
                String.valueOf(publicAccess.isChecked()));
        
        return settings;
    }
    
    @Override
    protected String getDestination() {
        return getResources().getString(R.string.yt_app_name);
    }
    
    @Override
    public int getResourceId(int id) {
        // Maps the base screen's resource keys to YouTube resources; any other key returns -1.
        switch (id) {
            case RES_MAIN_TITLE:
                return R.string.yt_app_name;
            case RES_MAIN_ICON:
                return R.drawable.youtube_main;
            case RES_MAX_FILE_SIZE:
                return R.integer.yt_max_file_size;
            case RES_FILE_TOO_LARGE_MESSAGE:
                return R.string.yt_toast_file_too_large;
        }
        return -1;
    }
}
