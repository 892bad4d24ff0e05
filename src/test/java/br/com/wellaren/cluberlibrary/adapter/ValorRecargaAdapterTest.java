/*
 * Drives ValorRecargaAdapter inside a real RecyclerView under Robolectric. Two top-up values
 * parsed with Gson become rows. The test checks the bound texts and the discount view's
 * visibility, then taps rows and inspects what the caller's listener received. After removeItem,
 * the same listener list shows that the reported position and item come from the row's place at
 * tap time, not from when the row was bound.
 */
package br.com.wellaren.cluberlibrary.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ValorRecarga;

/**
 * GenericAdapter/GenericViewHolder/RecyclerViewListenerHack through ValorRecargaAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ValorRecargaAdapterTest {

    @Test
    public void rowsAreBoundAndATapReachesTheCallersListenerWithItsItem() {
        // setup() runs the activity lifecycle, so the activity can inflate rows and resolve string
        // resources for the adapter.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gson reads the unquoted names and the single-quoted string leniently; the first value
        // has no discount, and the second has Desconto 10 and a message.
        List<ValorRecarga> valores = new Gson().fromJson(
                "[{ValorRecargaID:1,ValorCredito:50},{ValorRecargaID:2,ValorCredito:100,Desconto:10,TipoDesconto:1,Mensagem:'Mais vendido'}]",
                new TypeToken<ArrayList<ValorRecarga>>(){}.getType());
        // Each tap is stored as view, position and item, so later asserts can check all three.
        List<Object[]> cliques = new ArrayList<>();
        ValorRecargaAdapter adapter = new ValorRecargaAdapter(activity, valores,
                (view, position, item) -> cliques.add(new Object[]{view, position, item}), null);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // RecyclerView creates child views only during a layout pass, so without this the child
        // count would be zero.
        layout(recyclerView);

        assertEquals(2, recyclerView.getChildCount());
        View primeira = recyclerView.getChildAt(0), segunda = recyclerView.getChildAt(1);
        // The expected text is built from the same format resources with 100d, so the assert does
        // not depend on how the locale formats the number.
        assertEquals(activity.getString(R.string.valor, activity.getString(R.string.moeda), 100d), texto(segunda, R.id.item_valor_recarga_valor));
        assertEquals("Mais vendido", texto(segunda, R.id.item_valor_recarga_msg));
        assertEquals(View.GONE, primeira.findViewById(R.id.item_valor_recarga_desconto).getVisibility());
        assertEquals(View.VISIBLE, segunda.findViewById(R.id.item_valor_recarga_desconto).getVisibility());

        segunda.performClick();
        assertEquals(1, cliques.size());
        assertSame(segunda, cliques.get(0)[0]);
        assertEquals(1, cliques.get(0)[1]);
        assertSame(valores.get(1), cliques.get(0)[2]);
        // Besides calling the listener, the adapter keeps the tapped item as its selection.
        assertSame(valores.get(1), adapter.getSelectedItem());

        // After a row is removed, a tap maps to the item now at that row.
        adapter.removeItem(0);
        layout(recyclerView);
        assertEquals(1, recyclerView.getChildCount());
        recyclerView.getChildAt(0).performClick();
        // The row now at position 0 holds the former second item, so the tap reports position 0
        // with ValorRecargaID 2.
        assertEquals(0, cliques.get(1)[1]);
        assertEquals(2, ((ValorRecarga) cliques.get(1)[2]).getValorRecargaID());
    }

    /**
     * Measures with exact 1080 by 1920 specs, then lays out at that size, giving room for every
     * row.
     */
    private static void layout(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
    }

    private static String texto(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
