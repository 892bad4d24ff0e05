// Stand-in of Facebook's Graph API (a service these machines can't reach): a Robolectric shadow of the served
// GraphRequest (registered in src/test/resources/robolectric.properties) whose executeAsync answers on the main
// thread with the profile that the run hands in (setPerfil), as Graph answers "me" for the signed-in user; with no
// profile handed in, Graph's "not signed in" error.
package br.com.wellaren.stubs;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    private static JSONObject perfil;

    @RealObject
    private GraphRequest real;

    /** What Graph answers for "me" (id, name, email) until the next reset. */
    public static void setPerfil(JSONObject perfil) {
        ShadowGraphRequest.perfil = perfil;
    }

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        final GraphResponse response = perfil == null
                ? new GraphResponse(real, null, new FacebookRequestError(401, "OAuthException", "Sem sessão do Facebook."))
                : new GraphResponse(real, null, perfil.toString(), perfil);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (real.getCallback() != null) real.getCallback().onCompleted(response);
        });
        return null;
    }

    @Resetter
    public static void reset() {
        perfil = null;
    }
}
