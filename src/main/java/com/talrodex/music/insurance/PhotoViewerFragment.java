/*
 * Builds a page from its argument bundle: the asset path is tagged on the image view and requested
 * from the shared loader, with a weak callback for a late result, and the title and caption fill
 * the panel. The caption visibility is written back into the arguments each time it changes, so a
 * re-created page opens the same way.
 */
package com.talrodex.music.insurance;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo, and its title and caption in a {@link SlidingPanel} at the bottom. A long
 * press on the photo opens the viewer's context menu. What the page shows is kept in its arguments, so that the pager
 * can re-create it.
 */
public class PhotoViewerFragment extends Fragment {
	private static final String PATH = "path";
	private static final String TITLE = "title";
	private static final String CAPTION = "caption";
	private static final String CAPTIONS_VISIBLE = "captionsVisible";

	private FragmentConfig loader;
	private SlidingPanel captionPanel;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
			boolean captionsVisible, FragmentConfig loader) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(PATH, assetPath);
		args.putString(TITLE, title);
		args.putString(CAPTION, caption);
		args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
		fragment.setArguments(args);
		// The loader is not kept in the arguments, so a page the pager re-creates has none and
		// fetches the shared one in onCreateView.
		fragment.loader = loader;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		// Registering the photo is what routes its long press to the context menu.
		registerForContextMenu(photo);
		if (loader == null) {
			loader = FragmentConfig.from(getActivity());
		}
		String path = args.getString(PATH);
		// The tag is set before loading, so the callback can tell this request is still wanted
		// when the image arrives.
		photo.setTag(path);
		BitmapDrawable drawable = loader.load(path, new ImageLoadCallback(photo, path));
		if (drawable != null) {
			photo.setImageDrawable(drawable);
			// A cache hit is drawn at once and the tag cleared, matching what the callback does
			// after a late load.
			photo.setTag(null);
		}
		((TextView) view.findViewById(R.id.title)).setText(args.getString(TITLE));
		((TextView) view.findViewById(R.id.caption)).setText(args.getString(CAPTION));
		captionPanel = (SlidingPanel) view.findViewById(R.id.caption_panel);
		// The initial state is applied without the slide that later toggles may ask for.
		updateCaptions(args.getBoolean(CAPTIONS_VISIBLE), false);
		return view;
	}

	/**
	 * Shows or hides the title and caption (never an empty panel), sliding the panel when asked; a page whose view is
	 * not made yet shows them so when it is.
	 */
	void updateCaptions(boolean visible, boolean scalePhotoOnDisplay) {
		Bundle args = getArguments();
		// Saved even when there is no view yet, so the bundle always carries the latest choice.
		args.putBoolean(CAPTIONS_VISIBLE, visible);
		if (captionPanel != null) {
			// An empty title and caption keep the panel shut even when captions are on: title ""
			// and caption null give false.
			boolean hasText = !TextUtils.isEmpty(args.getString(TITLE)) || !TextUtils.isEmpty(args.getString(CAPTION));
			captionPanel.setOpen(visible && hasText, scalePhotoOnDisplay);
		}
	}
}
