package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Bottom-navigation host, as EntregaPedidosTabActivity: each item of the subclass's menu shows a new
 * fragment in the container, titled with the item's title. The first item opens on first creation;
 * after recreation the restored fragment and selected item are kept, and the title follows the item.
 */
public abstract class BaseTabActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private BottomNavigationView navigationView;

    protected abstract int getMenuId();

    protected abstract Fragment newFragment(int itemId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        setDisplayHomeAsUpEnabled(true, true);

        navigationView = findViewById(R.id.navigationView);
        navigationView.inflateMenu(getMenuId());
        navigationView.setOnNavigationItemSelectedListener(this);

        if (savedInstanceState == null) onNavigationItemSelected(navigationView.getMenu().getItem(0));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getSupportActionBar().setTitle(navigationView.getMenu().findItem(navigationView.getSelectedItemId()).getTitle());
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        getSupportActionBar().setTitle(item.getTitle());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, newFragment(item.getItemId()))
                .commit();
        return true;
    }
}
