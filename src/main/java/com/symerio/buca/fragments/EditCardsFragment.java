/*
 * Shows a user's front and back card images and lets the user retake either one with
 * CaptureActivity, then submits both through UpdateCards when Done is tapped. Each retake result
 * replaces the matching path in user, shows a quarter-size preview and sets a per-side rotation
 * flag that onUpdate passes on. UpdateCards reports back through the OnResubmitCard callbacks.
 * onSubmitted keeps the returned paths and clears the flags, while onFailed restores the paths
 * saved before the latest retake. Both callbacks hand user to the host, which must be a
 * ContactDetailsActivity because getActivity is cast to it.
 */
package com.symerio.buca.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symerio.buca.CaptureActivity;
import com.symerio.buca.ContactDetailsActivity;
import com.symerio.buca.R;
import com.symerio.buca.listeners.OnResubmitCard;
import com.symerio.buca.model.Users;
import com.symerio.buca.util.ImageLoader;
import com.symerio.buca.util.UpdateCards;
import com.symerio.buca.util.Utility;

public class EditCardsFragment extends Fragment implements
		OnResubmitCard
{
	/**
	 * Request codes that tell onActivityResult which side a capture result belongs to.
	 */
	private static final int RETAKE_FRONT_IMAGE = 0;
	private static final int RETAKE_BACK_IMAGE = 1;
	private ImageView frontView, backView;
	private Users user = new Users();
	private SharedPreferences pref;
	/**
	 * lastFCard and lastBCard hold each side's path as it was before the latest retake, so
	 * onFailed can put it back.
	 */
	private String deviceName, lastFCard = "", lastBCard = "";
	private LinearLayout cardContainers;
	/**
	 * Set when a preview was turned 90 degrees. onUpdate hands the flags to UpdateCards, and
	 * onSubmitted clears them.
	 */
	private boolean isRotateFront = false, isRotateBack = false;

	/**
	 * Stores user in the arguments under "user", which onCreateView reads back.
	 */
	public static EditCardsFragment getInstance(Users user)
	{
		EditCardsFragment f = new EditCardsFragment();
		Bundle extra = new Bundle();
		extra.putParcelable("user", user);
		f.setArguments(extra);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		deviceName = Utility.getDeviceName();

		if(getArguments() != null)
		{
			user = getArguments().getParcelable("user");
		}

		View root = inflater.inflate(R.layout.user_edit_card_details, null);
		lastFCard = user.front_card;
		lastBCard = user.back_card;

		frontView = (ImageView) root.findViewById(R.id.front_view);
		frontView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The path is saved before the capture starts because onActivityResult overwrites
				// user.front_card with the new file.
				lastFCard = user.front_card;
				Intent intent = new Intent(getActivity(),
						CaptureActivity.class);
				intent.putExtra("isRequested", true);
				startActivityForResult(intent, RETAKE_FRONT_IMAGE);
			}
		});

		backView = (ImageView) root.findViewById(R.id.back_view);
		backView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lastBCard = user.back_card;
				Intent intent = new Intent(getActivity(),
						CaptureActivity.class);
				intent.putExtra("isRequested", true);
				startActivityForResult(intent, RETAKE_BACK_IMAGE);
			}
		});

		ImageLoader iLoader = new ImageLoader(getActivity());
		iLoader.setIsSampe(true);

		iLoader.DisplayImage(user.front_card, frontView);

		// The front image is always loaded, but the back image only when its path is not empty.
		if(!user.back_card.equals(""))
		{
			iLoader
					.DisplayImage(user.back_card, backView);
		}

		View doneBtn = root.findViewById(R.id.done_details);
		doneBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onUpdate();
			}
		});

		cardContainers = (LinearLayout) root.findViewById(R.id.card_containers);
		// In landscape the cards sit side by side, otherwise they are stacked.
		// onConfigurationChanged repeats this for changes that do not recreate the view. The null
		// check allows for a layout that has no such container.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if(cardContainers != null)
			{
				cardContainers.setOrientation(LinearLayout.HORIZONTAL);
			}
		}
		else
		{
			if(cardContainers != null)
			{
				cardContainers.setOrientation(LinearLayout.VERTICAL);
			}
		}

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if(cardContainers != null)
			{
				cardContainers.setOrientation(LinearLayout.HORIZONTAL);
			}
		}
		else
		{
			if(cardContainers != null)
			{
				cardContainers.setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	/**
	 * Passes this fragment as the listener, so the result arrives in onSubmitted or onFailed.
	 */
	protected void onUpdate()
	{
		UpdateCards request = new UpdateCards(getActivity(),
				"update_contact_card", user, this, isRotateFront, isRotateBack);
		request.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case RETAKE_FRONT_IMAGE:
			if(resultCode == Activity.RESULT_OK)
			{
				// On RESULT_OK, data is expected to carry both an "orientation" extra and a file
				// Uri.
				int orientation = data.getExtras().getInt("orientation");
				Uri uri = data.getData();
				user.front_card = uri.getPath();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at a quarter of each dimension: a 3264x2448 file becomes 816x612, which
				// is 1/16 of the pixels.
				opts.inSampleSize = 4;
				Bitmap bmp = BitmapFactory.decodeFile(
						uri.getPath(), opts);
				// Only for this device model string in portrait is the preview rotated and the
				// flag set. The else branch clears a flag left over from an earlier retake.
				if(deviceName.contains("Samsung GT-I9505")
						&& orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					isRotateFront = true;
					bmp = Utility.rotateBitmap(90, bmp);
				}
				else
				{
					isRotateFront = false;
				}

				frontView.setImageBitmap(bmp);
			}
			break;

		case RETAKE_BACK_IMAGE:
			if(resultCode == Activity.RESULT_OK)
			{
				int orientation = data.getExtras().getInt("orientation");
				Uri uri = data.getData();
				user.back_card = uri.getPath();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;
				Bitmap bmp = BitmapFactory.decodeFile(
						uri.getPath(), opts);
				if(deviceName.contains("Samsung GT-I9505")
						&& orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					isRotateBack = true;
					bmp = Utility.rotateBitmap(90, bmp);
				}
				else
				{
					isRotateBack = false;
				}

				backView.setImageBitmap(bmp);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onSubmitted(String frontPath, String backPath)
	{
		// The flags are cleared so that a later Done without new captures sends no rotation.
		isRotateBack = false;
		isRotateFront = false;

		user.front_card = frontPath;
		user.back_card = backPath;
		((ContactDetailsActivity) getActivity()).onUpdateDetails(
				R.id.user_card, user);
	}

	@Override
	public void onFailed(String msg)
	{
		// Falls back to the paths from creation or from the last tap on each image.
		user.front_card = lastFCard;
		user.back_card = lastBCard;
		showErrMsg(msg);
		((ContactDetailsActivity) getActivity()).onUpdateDetails(
				R.id.user_card, user);
	}

	/**
	 * Shows a simple alert with only an OK button.
	 */
	private void showErrMsg(String msg)
	{
		new AlertDialog.Builder(getActivity()).setMessage(msg).setPositiveButton(android.R.string.ok, null)
				.create().show();
	}
}
