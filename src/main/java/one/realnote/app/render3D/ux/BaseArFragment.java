package one.realnote.app.render3D.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Scene;

import one.realnote.app.R;

/**
 * Owns the AR view and its ARCore session: the view is created with the fragment's view, the
 * session on the first resume. Every frame of the scene calls onUpdate; touches on the view go
 * to the scene's touch listeners. The plane-discovery hand hint lies over the camera view.
 */
public abstract class BaseArFragment extends Fragment implements Scene.OnUpdateListener {
    private ArSceneView arSceneView;
    private HandHint handHint;

    /** The hand hint that asks the user to move the phone until a plane is found. */
    public static class HandHint {
        private final View view;

        HandHint(View view) {
            this.view = view;
        }

        public void show() {
            view.setVisibility(View.VISIBLE);
        }

        public void hide() {
            view.setVisibility(View.GONE);
        }
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public HandHint getHandHint() {
        return handHint;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        layout.addView(arSceneView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View hand = inflater.inflate(R.layout.realnote_hand_layout, layout, false);
        layout.addView(hand);
        handHint = new HandHint(hand);
        arSceneView.getScene().addOnUpdateListener(this);
        return layout;
    }

    /** The ARCore session settings; the session is configured with them once, when it is created. */
    protected abstract Config getSessionConfiguration(Session session);

    @Override
    public void onResume() {
        super.onResume();
        if (arSceneView == null) {
            return;
        }
        if (arSceneView.getSession() == null) {
            Session session = new Session(requireContext());
            session.configure(getSessionConfiguration(session));
            arSceneView.setupSession(session);
        }
        arSceneView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (arSceneView != null) {
            arSceneView.pause();
        }
    }

    /** Called once per frame of the scene, after the session delivered the frame. */
    @Override
    public void onUpdate(FrameTime frameTime) {
    }
}
