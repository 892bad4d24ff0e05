/*
 * Hosts two bottom-navigation tabs, tracking and history, by swapping a fragment in the container
 * and setting the action bar title to match. The activity listens to its own navigation view, and
 * onNavigationItemSelected routes each tap through displaySelectedScreen, which picks the title
 * and fragment and calls openFragment.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.EntregaAcompanharFragment;
import br.com.wellaren.cluberlibrary.fragment.EntregaHistoricoFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class EntregaPedidosTabActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private BottomNavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_pedidos_tab);

        //Evento para mudar de Aba / Tab
        navigationView = findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(this);

        // The tracking tab opens on first creation. After recreation the restored fragment is kept
        // and only the title is set again to match it.
        if (savedInstanceState == null) {
            // Replacing here after a recreation would discard the fragment the manager just
            // restored.
            displaySelectedScreen(R.id.nav_entrega_pedidos_acompanhar);
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof EntregaHistoricoFragment) {
            getSupportActionBar().setTitle(R.string.tab_item_entrega_pedidos_historico);
        } else {
            getSupportActionBar().setTitle(R.string.tab_item_entrega_pedidos_acompanhar);
        }
    }

    /**
     * Ids other than the two tabs change nothing.
     */
    private void displaySelectedScreen(int itemId) {
        if (itemId == R.id.nav_entrega_pedidos_acompanhar) {
            getSupportActionBar().setTitle(R.string.tab_item_entrega_pedidos_acompanhar);
            openFragment(new EntregaAcompanharFragment());
        } else if (itemId == R.id.nav_entrega_pedidos_historico) {
            getSupportActionBar().setTitle(R.string.tab_item_entrega_pedidos_historico);
            openFragment(new EntregaHistoricoFragment());
        }
    }

    private void openFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A new fragment instance is made on every tap, so choosing the current tab again
        // recreates it.
        fragmentTransaction.replace(R.id.container, fragment);
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // returning to the previous tab.
        fragmentTransaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        displaySelectedScreen(item.getItemId());
        // Returning true marks the tapped item as selected in the bar.
        return true;
    }
}
