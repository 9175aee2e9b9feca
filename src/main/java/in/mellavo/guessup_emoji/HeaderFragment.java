/*
 * Builds the header bar, whose coin count and level are reloaded from the shared Game singleton
 * each time the fragment resumes. Its four tappable views route to the store, back navigation or
 * settings. onCreateView has to run before refresh, because refresh looks up its text views in the
 * root view kept there.
 */
package in.mellavo.guessup_emoji;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The header bar: the player's coins (a tap opens the store), the level, back and the settings
 * drawer.
 */
public class HeaderFragment extends Fragment implements View.OnClickListener {
    /**
     * Root view from onCreateView; it stays null until the layout is inflated.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_header, container, false);
        view.findViewById(R.id.cash_icon).setOnClickListener(this);
        view.findViewById(R.id.cash).setOnClickListener(this);
        view.findViewById(R.id.arrow_back).setOnClickListener(this);
        view.findViewById(R.id.drawer_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Shows the player's coins and level as they are now. */
    public void refresh() {
        try {
            // Game is given the current activity before the singleton is fetched, the same order
            // HomeActivity uses.
            Game.setActivity(getActivity());
            Game game = Game.get();
            ((TextView) view.findViewById(R.id.cash)).setText(Integer.toString(game.getCash()));
            ((TextView) view.findViewById(R.id.level)).setText(Integer.toString(game.getLevel()));
        } catch (Exception e) {
            // Any failure is printed, and the old text stays on screen. This includes a null view
            // when refresh is called before onCreateView.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The coin icon and the coin count share one action. Ids not listed fall through the
            // switch and do nothing.
            case R.id.cash_icon:
            case R.id.cash:
                startActivity(new Intent(getActivity(), InAppBillingActivity.class));
                break;
            case R.id.arrow_back:
                getActivity().onBackPressed();
                break;
            case R.id.drawer_button:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
    }
}
