/*
 * Builds its content as a bare FrameLayout with a generated id and, on a fresh start, adds a
 * WelcomeFragment into it. The fragment implements ITrackablePage, so it reports the fixed key
 * "/welcome" and the name "Welcome" as its page.
 */
package com.drarelia.analyticssdk.example;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drarelia.analyticssdk.ITrackablePage;

/** The example's one screen: a FragmentActivity showing one fragment that names its page. */
public class ExampleActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // The fragment transaction finds its container by id, so the view needs an id before the
        // add.
        root.setId(View.generateViewId());
        setContentView(root);
        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would give two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(root.getId(), new WelcomeFragment()).commitNow();
        }
    }

    public static class WelcomeFragment extends Fragment implements ITrackablePage {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setText("Welcome");
            return text;
        }

        @Override
        public String getPageKey() {
            return "/welcome";
        }

        @Override
        public String getPageName() {
            return "Welcome";
        }
    }
}
