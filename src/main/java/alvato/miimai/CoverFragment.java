/*
 * Shows one page of the cover preview: a volume label with the page number, and the cover bitmap
 * taken from the matching entry of DetailActivity.coverReferences.
 */
package alvato.miimai;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CoverFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_cover, container, false);
        // page_position is 1-based, so page 3 reads coverReferences[2]. The entry's drawable must
        // be a BitmapDrawable for the cast below to work.
        int pageNum = getArguments().getInt("page_position");
        TextView volumeNumberView = view.findViewById(R.id.volume_number);
        volumeNumberView.setText("เล่ม "+ pageNum);

        ImageView imageView = view.findViewById(R.id.volume_cover);
        BitmapDrawable imageDrawable = (BitmapDrawable) DetailActivity.coverReferences[pageNum - 1].getDrawable();
        Bitmap bitmap = imageDrawable.getBitmap();

        imageView.setImageBitmap(bitmap);

        return view;
    }
}
