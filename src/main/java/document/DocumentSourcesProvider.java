package document;

import functions.Producer;

import org.cyrora.aura_md.MainActivity;

public final class DocumentSourcesProvider implements Producer {

    public final MainActivity activity;

    public DocumentSourcesProvider(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // functions.Producer
    public final Object getDocumentSources() {
        // Mode 0 keeps the "document_sources" preferences private to this app.
        return this.activity.getSharedPreferences("document_sources", 0);
    }
}
