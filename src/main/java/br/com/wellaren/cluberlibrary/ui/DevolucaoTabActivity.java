/*
 * Gives BaseTabActivity the returns tab menu and the fragment for each tab item.
 */
package br.com.wellaren.cluberlibrary.ui;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.DevolucaoAcompanharFragment;
import br.com.wellaren.cluberlibrary.fragment.DevolucaoHistoricoFragment;

/**
 * Returns (devolução) of the client: open ones and history.
 */
public class DevolucaoTabActivity extends BaseTabActivity {

    @Override
    protected int getMenuId() {
        return R.menu.devolucao_tab;
    }

    @Override
    protected Fragment newFragment(int itemId) {
        // Only the history item id gets DevolucaoHistoricoFragment. Every other id, including an
        // unknown one, falls back to the follow-up fragment.
        return (itemId == R.id.nav_devolucao_historico) ? new DevolucaoHistoricoFragment() : new DevolucaoAcompanharFragment();
    }
}
