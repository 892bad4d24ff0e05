package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Bottom-navigation host, as EntregaPedidosTabActivity: each item of the subclass's menu shows a new
 * fragment in the container, titled with the item's title. The first item opens on every onCreate.
 */
public abstract class BaseTabActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    protected abstract int getMenuId();

    protected abstract Fragment newFragment(int itemId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        setDisplayHomeAsUpEnabled(true, true);

        BottomNavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.inflateMenu(getMenuId());
        navigationView.setOnNavigationItemSelectedListener(this);

        onNavigationItemSelected(navigationView.getMenu().getItem(0));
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
