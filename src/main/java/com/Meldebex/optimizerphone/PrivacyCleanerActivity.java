/*
 * Shows what the primary clip holds when the screen opens and again after each tap on the shared
 * button, which clears the clip first. onCreate stores the clipboard service in a field that
 * showClipboard and onClickBtn both use, so both need onCreate to have run.
 */
package com.Meldebex.optimizerphone;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Privacy cleaner: shows what the clipboard holds, the one trace an app may clear on current
 * Android, and clears it.
 */
public class PrivacyCleanerActivity extends Activity
{
    private ClipboardManager clipboard;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_screen);
        ((TextView) findViewById(R.id.titletext)).setText(R.string.privacy_cleaner);
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        Button clear = (Button) findViewById(R.id.button1);
        clear.setText(R.string.clear);
        clear.setVisibility(View.VISIBLE);
        showClipboard();
    }

    private void showClipboard()
    {
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item is shown. A null clip, a clip with no items, or an item whose text
        // comes out empty all count as an empty clipboard.
        CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(this) : "";
        ((TextView) findViewById(R.id.textView1)).setText(text.length() == 0
                ? getString(R.string.clipboard_empty) : getString(R.string.clipboard) + ": " + text);
    }

    public void onClickBtn(View view)
    {
        // clearPrimaryClip exists from API 28 on. Older versions replace the clip with an empty
        // plain-text clip, which showClipboard then reports as empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip();
        else clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        showClipboard();
    }
}
