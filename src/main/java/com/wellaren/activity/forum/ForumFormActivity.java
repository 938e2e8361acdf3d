/*
 * Base of the forum form screens. A subclass fills its fields and then calls submit(), which runs
 * send() off the main thread and passes the ActionResult to onPostExecute on the main thread. A
 * successful result calls onSent() before finish(), so a result code set there reaches the caller.
 * A refusal with a message toasts that message, while an exception or a refusal without a message
 * toasts the standard error. The screen stays open unless the send succeeded.
 */
package com.wellaren.activity.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.autonews.from.rss.light.R;

import app.core.service.ForumService.ActionResult;
import app.core.util.LogUtils;

/**
 * A plain form of the module ARG_MODULE_ID: submit() sends it in the background; on success
 * onSent() runs and the screen finishes, a refusal shows the server's message and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // This is read once, so subclasses see module id 0 when the intent lacks ARG_MODULE_ID.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    // Runs in the background
    public abstract ActionResult send() throws Exception;

    public abstract void onSent();

    /**
     * The text is trimmed, so a field holding only spaces gives an empty string.
     */
    public String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public void submit() {
        new AsyncTask<Void, Void, ActionResult>() {
            @Override
            public ActionResult doInBackground(Void... params) {
                try {
                    return send();
                } catch (Exception ex) {
                    LogUtils.logException(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ActionResult result) {
                if (result != null && result.success) {
                    onSent();
                    finish();
                } else if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForumFormActivity.this, getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
