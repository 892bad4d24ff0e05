/*
 * Shows one buy button that starts a two-step flow. The button opens EnderecoActivity to pick a
 * location, passing a prompt text in "EXTRA_MSG". When that screen answers RESULT_OK,
 * onActivityResult takes the Geocode it sent back and opens VendaInsActivity with it.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.ui.EnderecoActivity;
import br.com.wellaren.cluberlibrary.ui.VendaInsActivity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

public class VendaPedirFragment extends BaseFragment {

    private static final String TAG = VendaPedirFragment.class.getSimpleName();
    public static final int REQUEST_CRUD = 1000;
    /**
     * Links the launch in btnComprarClickListener to the check in onActivityResult.
     */
    public static final int REQUEST_ENDERECO = 1001;

    public static VendaPedirFragment newInstance() {

        return new VendaPedirFragment();
    }

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private Button btnComprar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_venda_pedir,container,false);

        activity = getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        btnComprar = (Button)v.findViewById(R.id.venda_pedir_btn);
        btnComprar.setOnClickListener(btnComprarClickListener);

        return v;
    }

    private View.OnClickListener btnComprarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(activity, EnderecoActivity.class);
            String msg = getString(R.string.msg_venda_ins_local_selecione);
            intent.putExtra("EXTRA_MSG",msg);
            // The picked location arrives in onActivityResult under this request code.
            startActivityForResult(intent,REQUEST_ENDERECO);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENDERECO && resultCode == Activity.RESULT_OK) {

            // data is read only after a RESULT_OK answer under REQUEST_ENDERECO, so the picker is
            // expected to put a Geocode under Geocode.EXTRA_KEY.
            Geocode geocode = (Geocode)data.getSerializableExtra(Geocode.EXTRA_KEY);

            Intent intent = new Intent(activity, VendaInsActivity.class);
            intent.putExtra(Geocode.EXTRA_KEY,geocode);
            // Started without a request code, so this fragment is not told how the sale screen
            // ends.
            startActivity(intent);
        }
    }
}
