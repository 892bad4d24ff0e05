/*
 * Gives BaseTabActivity the partnership tab menu and the fragment for each tab item.
 */
package br.com.wellaren.cluberlibrary.ui;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.ParceriaBuscarFragment;
import br.com.wellaren.cluberlibrary.fragment.ParceriaTutorialFragment;

/**
 * Partnerships: partner search and the tutorial.
 */
public class ParceriaTabActivity extends BaseTabActivity {

    @Override
    protected int getMenuId() {
        return R.menu.parceria_tab;
    }

    @Override
    protected Fragment newFragment(int itemId) {
        // Only the tutorial item id gets ParceriaTutorialFragment. Every other id falls back to
        // the partner search fragment.
        return (itemId == R.id.nav_parceria_tutorial) ? ParceriaTutorialFragment.newInstance() : ParceriaBuscarFragment.newInstance();
    }
}
