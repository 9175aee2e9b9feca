// Stand-in for Google+'s PlusShare: Builder makes a plain ACTION_SEND text intent carrying the
// text and content URL; no Google+ app is involved.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Context context) {
            intent.setType("text/plain");
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            intent.putExtra("call_to_action_label", label);
            intent.putExtra("call_to_action_url", uri);
            intent.putExtra("call_to_action_deep_link_id", deepLinkId);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra("content_url", uri);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
