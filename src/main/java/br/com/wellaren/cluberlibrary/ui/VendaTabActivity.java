/*
 * Supplies BaseTabActivity with the tab menu and the fragment for each picked item: the history
 * item opens the purchase history, and any other item opens the screen that starts a purchase.
 */
package br.com.wellaren.cluberlibrary.ui;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.VendaPedirFragment;
import br.com.wellaren.cluberlibrary.fragment.VendaHistoricoFragment;

/**
 * Purchases (venda): start one, and the client's history.
 */
public class VendaTabActivity extends BaseTabActivity {

    @Override
    protected int getMenuId() {
        return R.menu.venda_tab;
    }

    @Override
    protected Fragment newFragment(int itemId) {
        return (itemId == R.id.nav_venda_historico) ? VendaHistoricoFragment.newInstance() : VendaPedirFragment.newInstance();
    }
}
