// Stand-in for the Facebook SDK's Request (a sign-in service, not rebuilt): the "me" request
// answers, later on the main looper, with the session's own account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session == null)
                    callback.onCompleted(null, new Response("no signed-in session"));
                else
                    callback.onCompleted(new GraphUser(session.account), new Response(null));
            }
        });
    }
}
