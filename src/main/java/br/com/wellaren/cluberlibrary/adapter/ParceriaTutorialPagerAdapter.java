/*
 * Feeds a ViewPager with the tutorial pages. The constructor reads two parallel string arrays
 * once. getItem builds a PaginaFragment that carries one title and its text in its arguments, and
 * the fragment puts them into its layout. The page count is the number of titles, so the texts
 * array needs at least as many entries or getItem throws ArrayIndexOutOfBoundsException.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import br.com.wellaren.cluberlibrary.R;

/**
 * Pages of the partnerships tutorial, one per entry of parceria_tutorial_titulos/_textos; the tabs
 * show the step numbers.
 */
public class ParceriaTutorialPagerAdapter extends FragmentPagerAdapter {

    private final String[] titulos, textos;

    public ParceriaTutorialPagerAdapter(FragmentManager fm, Activity activity) {
        // With this behavior only the visible page reaches RESUMED; the other pages stay at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        titulos = activity.getResources().getStringArray(R.array.parceria_tutorial_titulos);
        textos = activity.getResources().getStringArray(R.array.parceria_tutorial_textos);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment stored for the position.
        // After that the stored fragment is reused.
        return PaginaFragment.newInstance(titulos[position], textos[position]);
    }

    @Override
    public int getCount() {
        return titulos.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Tab labels count from 1: position 0 shows "1".
        return String.valueOf(position + 1);
    }

    public static class PaginaFragment extends Fragment {
        private static final String ARG_TITULO = "ARG_TITULO", ARG_TEXTO = "ARG_TEXTO";

        /**
         * Title and text travel in the arguments Bundle rather than constructor fields, so a
         * fragment the system recreates gets the same content back.
         */
        static PaginaFragment newInstance(String titulo, String texto) {
            Bundle args = new Bundle();
            args.putString(ARG_TITULO, titulo);
            args.putString(ARG_TEXTO, texto);
            PaginaFragment fragment = new PaginaFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view itself.
            View view = inflater.inflate(R.layout.item_parceria_tutorial, container, false);
            ((TextView) view.findViewById(R.id.item_parceria_tutorial_titulo)).setText(requireArguments().getString(ARG_TITULO));
            ((TextView) view.findViewById(R.id.item_parceria_tutorial_texto)).setText(requireArguments().getString(ARG_TEXTO));
            return view;
        }
    }
}
