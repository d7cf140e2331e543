/*
 * Shows a grid of other apps from a fixed list, limited to those not installed on the device, and
 * opens each app's store details page when its tile is tapped. onCreateView builds the filtered
 * list through getMyApps and copies titles and icons into parallel arrays for GridAdapter. It also
 * keeps the list itself, so a tapped position maps back to its package name. The factory stores
 * two string arguments in a bundle, and onCreate reads them back.
 */
package website.pawanth.batterychargedalarm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AppFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AppFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    GridView grid;

    /**
     * The framework recreates fragments through this no-argument constructor, so values must
     * travel through newInstance and the argument bundle.
     */
    public AppFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AppFragment.
     */
    public static AppFragment newInstance(String param1, String param2) {
        AppFragment fragment = new AppFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package not on the device, so the catch
     * gives the not-installed result; GET_ACTIVITIES only widens the returned info, which is
     * thrown away.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * One list entry: the display title, the package name used for the install check and the store
     * link, and a drawable resource id for its icon.
     */
    private class MyApp {
        private String title;
        private int icon;
        private String packageName;

        public MyApp(String title, String packageName, int icon) {
            this.title = title;
            this.packageName = packageName;
            this.icon = icon;
        }

        public MyApp() {
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getIcon() {
            return icon;
        }
    }

    /**
     * Returns the fixed entries in their listed order, minus any installed package; if all are
     * installed, the list, and so the grid, is empty.
     */
    public List<MyApp> getMyApps() {
        // The initial capacity of 2 only sizes the backing array; ArrayList grows as the eight
        // entries are added.
        List<MyApp> myApps = new ArrayList<>(2);
        myApps.add(new MyApp("Network Switch", "example.samplestudio.networkswitch", R.drawable.network_switch));
        myApps.add(new MyApp("Stop music", "example.samplestudio.musicofftimer", R.drawable.stop_music));
        myApps.add(new MyApp("Toss Coin, Roll Dice", "example.sampledev.toss_coin_dice", R.drawable.toss_coin_dice));
        myApps.add(new MyApp("Battery Alarm", "example.sampledev.batterychargedalarm", R.drawable.battery_alarm));
        myApps.add(new MyApp("True Face Mirror", "example.sampledev.truefacemirror", R.drawable.face_mirror));
        myApps.add(new MyApp("Mirror Reader", "example.sampledev.mirrorReader", R.drawable.mirror_reader));
        myApps.add(new MyApp("Who's Calling", "example.sampledev.whoiscalling", R.drawable.whos_calling));
        myApps.add(new MyApp("Get APK", "example.sampledev.getapk", R.drawable.get_apk));

        List<MyApp> appsListNotInDevice = new ArrayList<>();
        for (MyApp myApp : myApps) {
            if (!appInstalledOrNot(myApp.getPackageName()))
                appsListNotInDevice.add(myApp);
        }

        return appsListNotInDevice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        grid = view.findViewById(R.id.grid_container);

        // Final so the click listener can read it; adapter positions match indexes in this list
        // because the arrays below are filled in the same order.
        final List<MyApp> apps = getMyApps();
        final int noOfApps = apps.size();

        String[] appTitles = new String[noOfApps];
        int[] appResources = new int[noOfApps];

        for (int i = 0; i < noOfApps; i++) {
            appTitles[i] = apps.get(i).getTitle();
            appResources[i] = apps.get(i).getIcon();
        }

        GridAdapter gridAdapter = new GridAdapter(getContext(), appTitles, appResources);

        grid.setAdapter(gridAdapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v,
                                    int position, long id) {
                // The store URL is built from the tapped entry's package name, e.g. if Network
                // Switch is not installed it stays first, so position 0 opens its page.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + apps.get(position).getPackageName())));
            }
        });

        return view;
    }

    /**
     * Supplies one tile per title; titles and icon ids are parallel arrays that must have the same
     * length, since getCount counts only the titles.
     */
    public class GridAdapter extends BaseAdapter {
        int length;
        public int[] srcResources;
        private Context context;
        private final String[] stringValues;

        public GridAdapter(Context context, String[] strValues, int[] srcResources) {
            this.context = context;
            this.stringValues = strValues;
            this.srcResources = srcResources;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View gridView;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new view is inflated only when no view is offered for reuse.
            if (convertView == null) {

                // get layout from grid_item.xml
                gridView = inflater.inflate(R.layout.grid_item, null);

                // set value into textview
                TextView textView = gridView
                        .findViewById(R.id.grid_item_text);
                textView.setText(stringValues[position]);

                // set image for this position

                ImageView imageView = gridView
                        .findViewById(R.id.grid_item_image);
                imageView.setImageResource(srcResources[position]);

            } else {
                // A reused view still shows the tile it last held, so both text and image are set
                // again for this position.
                gridView = convertView;
                TextView textView = gridView.findViewById(R.id.grid_item_text);
                textView.setText(stringValues[position]);

                // set image for this position
                ImageView imageView = gridView.findViewById(R.id.grid_item_image);
                imageView.setImageResource(srcResources[position]);
            }

            return gridView;
        }

        @Override
        public int getCount() {
            return stringValues.length;
        }

        @Override
        public Object getItem(int position) {
            // The click listener works from the position alone, so no item or id is needed for it.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
