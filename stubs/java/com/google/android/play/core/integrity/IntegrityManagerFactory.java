// Stand-in for Play Integrity's IntegrityManagerFactory (com.google.android.play:integrity): the real one asks the Play
// Store's integrity service, which is not there under Robolectric, and its task never completes. This one prepares at
// once and gives a token (not encrypted, verdict UNEVALUATED) that carries the request hash the app bound it to.
package com.google.android.play.core.integrity;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

public class IntegrityManagerFactory {
    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager() {
            @Override
            public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
                return Tasks.forResult(tokenRequest -> Tasks.forResult(token(tokenRequest.requestHash())));
            }

            @Override
            public Task<Integer> showDialog(StandardIntegrityDialogRequest request) {
                return Tasks.forException(new UnsupportedOperationException("no integrity dialog in the stand-in"));
            }
        };
    }

    private static StandardIntegrityManager.StandardIntegrityToken token(String requestHash) {
        String verdict = "{\"requestDetails\":{\"requestHash\":\"" + requestHash + "\"},"
                + "\"appIntegrity\":{\"appRecognitionVerdict\":\"UNEVALUATED\"}}";
        String token = Base64.encodeToString(verdict.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        return new StandardIntegrityManager.StandardIntegrityToken() {
            @Override
            public Task<Integer> showDialog(Activity activity, int requestCode) {
                return Tasks.forException(new UnsupportedOperationException("no integrity dialog in the stand-in"));
            }

            @Override
            public String token() {
                return token;
            }
        };
    }
}
