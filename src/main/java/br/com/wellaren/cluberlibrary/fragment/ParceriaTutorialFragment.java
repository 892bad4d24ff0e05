package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.ParceriaTutorialPagerAdapter;

import com.google.android.material.tabs.TabLayout;

/**
 * Tutorial screen: a TabLayout bound to a ViewPager whose pages come from
 * ParceriaTutorialPagerAdapter.
 */
public class ParceriaTutorialFragment extends BaseFragment {
    private static final String TAG = "ParceriaTutorialFragment";

    // Atividade atual
    private Activity activity;

    // Definicao de tabs
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * The framework recreates the fragment through this no-argument constructor.
     */
    public ParceriaTutorialFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ParceriaTutorialFragment.
     */
    public static ParceriaTutorialFragment newInstance() {
        ParceriaTutorialFragment fragment = new ParceriaTutorialFragment();
        return fragment;
    }

    /**
     * activity must be assigned before setupTabs, because the pager adapter receives it. The pages
     * are held by the child fragment manager, so they belong to this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layoutView = inflater.inflate(R.layout.fragment_parceria_tutorial, container, false);

        // Instanciar a activity
        activity = getLifecycleActivity();

        // Capturar views
        mTabLayout = (TabLayout) layoutView.findViewById(R.id.parceria_tutorial_tabs);
        mViewPager = (ViewPager) layoutView.findViewById(R.id.parceria_tutorial_viewpager);

        // Setup das tabs
        setupTabs();

        return layoutView;
    }

    /**
     * Setup das tabs para exibicao em tutorial.
     */
    private void setupTabs() {
        // Adapter
        mViewPager.setAdapter(new ParceriaTutorialPagerAdapter(getChildFragmentManager(), activity));

        // Plugar tab ao pager
        mTabLayout.setupWithViewPager(mViewPager, true);
    }
}
