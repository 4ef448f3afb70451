/*
 * Declares fragments that differ in whether they override onResume and carry the auto-page or
 * ignore-page annotation, plus a non-fragment class with its own onResume.
 */
package demo;

import android.app.Fragment;
import com.analysys.allegro.annotations.AnalysysAutoPage;
import com.analysys.allegro.annotations.AnalysysIgnorePage;

class ResumeFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
    }
}

class BlankFragment extends Fragment {
}

@AnalysysAutoPage
class AutoFragment extends Fragment {
}

@AnalysysIgnorePage
class IgnoredFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
    }
}

class Plain {
    /**
     * Plain extends no Fragment, so this method neither overrides a lifecycle callback nor calls
     * super.
     */
    public void onResume() {
    }
}
