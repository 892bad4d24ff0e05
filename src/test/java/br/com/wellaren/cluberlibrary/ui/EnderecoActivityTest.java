/*
 * Walks the address screen through three ways of setting an address in one test: the street found
 * for the device location, a picked search suggestion, and a map drag that leaves another street
 * under the pin. Before each next step, it waits for the read-only field to show the expected
 * street. The confirm tap's result is then checked for the Geocode it carries.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.location.Geocode;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnderecoActivityTest extends RideTestBase {

    @Test
    public void escolherOEnderecoPelaBuscaPeloGpsEArrastandoOMapa() {
        EnderecoActivity tela = Robolectric.buildActivity(EnderecoActivity.class, new Intent(app, EnderecoActivity.class)
                .putExtra(EnderecoActivity.EXTRA_MSG, app.getString(R.string.msg_venda_ins_local_selecione))).setup().get();
        EditText endereco = tela.findViewById(R.id.endereco_edit_pesquisa_readonly);
        aguardar("o endereço do GPS", () -> endereco.getText().toString().startsWith("Praça da Sé"));

        endereco.performClick();
        ((EditText) tela.findViewById(R.id.endereco_edit_pesquisa)).setText("estação luz");
        clicarItem(tela.findViewById(R.id.endereco_recyclerView), "Estação da Luz");
        aguardar("o lugar escolhido", () -> endereco.getText().toString().startsWith("Estação da Luz"));

        tela.findViewById(R.id.maps_switch_mapa).performClick();
        GoogleMap mapa = ((MapView) tela.findViewById(R.id.mapView)).getMap();
        // The camera is moved as a gesture rather than directly by code, and the assertion below
        // expects these coordinates to resolve to Rua da Cantareira.
        mapa.moveCameraByGesture(CameraUpdateFactory.newLatLngZoom(new LatLng(-23.5418, -46.6295), 17));
        aguardar("o endereço sob o pino", () -> endereco.getText().toString().startsWith("Rua da Cantareira"));
        tela.findViewById(R.id.endereco_btn).performClick();

        // The confirm tap sets this result intent; the street and city checked here match the last
        // address the field showed.
        Geocode escolhido = (Geocode) shadowOf(tela).getResultIntent().getSerializableExtra(Geocode.EXTRA_KEY);
        assertEquals("Rua da Cantareira", escolhido.getStreet());
        assertEquals("São Paulo", escolhido.getCity());
    }
}
