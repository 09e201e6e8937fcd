package one.realnote.app.render3D.ux;

import com.google.ar.core.Config;
import com.google.ar.core.Session;

/** The AR fragment with the default session settings. */
public class ArFragment extends BaseArFragment {
    @Override
    protected Config getSessionConfiguration(Session session) {
        return new Config(session);
    }
}
