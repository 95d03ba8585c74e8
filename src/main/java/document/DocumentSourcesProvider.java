/*
 * Hands out the activity's private SharedPreferences store named document_sources whenever the
 * Producer is asked.
 */
package document;

import android.content.Context;

import functions.Producer;

import org.cyrora.aura_md.MainActivity;

public final class DocumentSourcesProvider implements Producer {

    public final MainActivity activity;

    public DocumentSourcesProvider(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // functions.Producer
    public final Object getDocumentSources() {
        return this.activity.getSharedPreferences("document_sources", Context.MODE_PRIVATE);
    }
}
