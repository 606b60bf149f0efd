/*
 * Shows and edits the signed-in user's profile and avatar, with a market balance card. State
 * starts as LOADING. loadData fetches the user and, on success, moves to NORMAL and chains a
 * balance load and then an avatar load. Each step is stored in pendingCall so that onDestroy can
 * cancel the one in flight. The options menu reads state, and setEditMode swaps the read-only
 * texts with inputs whose values save sends through meUpdate. Tapping the avatar checks storage
 * permission, opens a picker, crops the picked image to a square and uploads it as a PNG.
 */
package com.solderex.ui.profile;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.entities.User;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.BalanceResponse;
import com.solderex.rest.tasks.ResponseUpdated;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.Prefs;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.MarketActivity;
import com.solderex.ui.settings.SettingsActivity;
import com.solderex.util.AppConfig;
import com.solderex.util.DateHelper;
import com.solderex.util.DisplayFormats;
import com.solderex.util.Logger;
import com.solderex.util.StringUtils;
import com.solderex.util.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class ProfileActivity extends BaseActivity {

	/**
	 * Request code for the picture chooser, matched in onActivityResult. It differs from the
	 * literal 226 used for the permission request.
	 */
	private static final int SELECT_PICTURE = 227;

	private TextView nameText;
	private EditText nameInput;
	private TextView nickText;
	private EditText nickInput;
	private TextView descriptionText;
	private EditText descriptionInput;
	private TextView lastActivityText;
	private TextView birthdayText;
	private TextView birthdayPicker;

	private CircleImageView avatarImage;
	private View balanceCard;
	/**
	 * Set by the balance result. setEditMode reads it so that leaving edit mode does not bring
	 * back a card that failed to load.
	 */
	private boolean balanceLoaded = false;
	private View avatarProgress;
	private View loadingView;

	enum ProfileState {
		EDIT, ERROR, NORMAL, LOADING
	}

	/**
	 * Drives which menu items show, whether loadData runs and what the back key does.
	 */
	private ProfileState state = ProfileState.LOADING;
	private User user;

	/**
	 * Holds only the latest request of the user, balance and avatar chain, because each step
	 * overwrites it.
	 */
	private retrofit2.Call pendingCall;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nameText = (TextView) findViewById(R.id.profile_name_text);
		nameInput = (EditText) findViewById(R.id.profile_name_input);
		nickText = (TextView) findViewById(R.id.profile_nick_text);
		nickInput = (EditText) findViewById(R.id.profile_nick_input);
		descriptionText = (TextView) findViewById(R.id.profile_description_text);
		descriptionInput = (EditText) findViewById(R.id.profile_description_input);
		lastActivityText = (TextView) findViewById(R.id.profile_lastActivity_text);


		balanceCard = findViewById(R.id.balance_card);
		// The card is shown from the start and hidden again if the balance request fails.
		balanceCard.setVisibility(View.VISIBLE);
		// SRC_ATOP tints the card's background drawable with colorBackground while keeping its
		// shape.
		balanceCard.getBackground().setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.colorBackground), PorterDuff.Mode.SRC_ATOP);
		balanceCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ProfileActivity.this, MarketActivity.class));
			}
		});

		birthdayText = (TextView) findViewById(R.id.profile_birthday_text);
		birthdayPicker = (TextView) findViewById(R.id.profile_birthday_picker);
		birthdayPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This relies on user having been loaded. The parsed date is null when no birthday
				// is set.
				final Date date = DateHelper.parseDate(user.birthday);
				final Calendar calendar = DateHelper.calendarOf(date);
				if(date == null){
					// With no birthday the dialog opens in 1990, and the other fields keep what
					// calendarOf gave.
					calendar.set(Calendar.YEAR, 1990);
				}
				new DatePickerDialog(ProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
						// DatePicker months are zero-based like Calendar's, so they copy across
						// directly. The new date goes into user.birthday and reaches the server
						// only when save is pressed.
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						user.birthday = DateHelper.formatDate(calendar.getTime());
						birthdayPicker.setText(DateHelper.formatDateAndTime(ProfileActivity.this, calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		avatarProgress = findViewById(R.id.avatar_progress);
		loadingView = findViewById(R.id.profile_loading);
		avatarImage = (CircleImageView) findViewById(R.id.profile_avatar_image);
		avatarImage.setImageResource(R.drawable.ava_me);
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkStoragePermissionAndPick();
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The balance item is added in code with its own action view, whose taps need this
		// listener because they skip onOptionsItemSelected.
		MenuItem balance = menu.add(R.string.my_balance).setActionView(R.layout.item_balance_menu);
		balance.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		balance.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ProfileActivity.this, MarketActivity.class));
			}
		});
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		// The edit item is visible whenever state is not EDIT but is enabled only in NORMAL, so it
		// appears disabled while LOADING or after an ERROR.
		menu.findItem(R.id.action_edit).setVisible(state != ProfileState.EDIT);
		menu.findItem(R.id.action_edit).setEnabled(state == ProfileState.NORMAL);
		menu.findItem(R.id.action_save).setVisible(state == ProfileState.EDIT);
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_edit) {
			// Edit does not return here; it falls through to the superclass handler at the end of
			// the method.
			setEditMode(true);
		} else if (item.getItemId() == R.id.action_save) {
			String name = nameInput.getText().toString();
			String nick = nickInput.getText().toString();
			// Both name and nick must be non-blank, and both use the error_no_name text. The first
			// blank field stops the save.
			if (StringUtils.isBlank(name)) {
				nameInput.setError(getString(R.string.error_no_name));
				return true;
			}
			if (StringUtils.isBlank(nick)) {
				nickInput.setError(getString(R.string.error_no_name));
				return true;
			}
			ViewUtils.hideKeyboard(nameInput);
			// The inputs are copied into user so that meUpdate sends them together with any
			// birthday chosen in the picker.
			user.name = name;
			user.nick = nick;
			user.description = descriptionInput.getText().toString();
			// The loading overlay stays visible until one of the callbacks hides it.
			loadingView.setVisibility(View.VISIBLE);
			APIHelper.create(this).meUpdate(user).enqueue(new SuccessfulCallback<ResponseUpdated>(nameText) {
				@Override
				protected void onSuccess(ResponseUpdated responseUpdated) {
					loadingView.setVisibility(View.GONE);
					// bindUser copies user into the read-only texts before leaving edit mode.
					bindUser();
					setEditMode(false);
					Snackbar.make(nameInput, R.string.saved, Snackbar.LENGTH_LONG).show();
				}

				@Override
				protected void onFailed(int statusCode, String error) {
					loadingView.setVisibility(View.GONE);
					// A taken nick is reported on the nick field, and the screen stays in edit
					// mode so the user can change it.
					if (ApiError.PROFILE_NICK_EXISTS.is(error)) {
						nickInput.setError(getString(R.string.error_nick_exists));
						return;
					}
					Snackbar.make(nameInput, ApiError.getErrorMessage(error), Snackbar.LENGTH_LONG).show();
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode and only closes the screen when not editing.
		if (state == ProfileState.EDIT) {
			setEditMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void loadData() {
		// A reload during editing is skipped because bindUser would overwrite the inputs.
		if (state == ProfileState.EDIT) {
			return;
		}
		loadingView.setVisibility(View.VISIBLE);
		pendingCall = APIHelper.create(this).userMe();
		pendingCall.enqueue(new SuccessfulCallback<User>(avatarImage) {
			@Override
			protected void onConnectionFailed() {
				// A connection failure keeps state at LOADING, so edit stays disabled and no
				// message is shown.
				loadingView.setVisibility(View.GONE);
				pendingCall = null;
			}

			@Override
			protected void onFailed(int statusCode, String error) {
				// ERROR leaves edit disabled, and the menu is rebuilt to reflect it.
				state = ProfileState.ERROR;
				invalidateOptionsMenu();
				loadingView.setVisibility(View.GONE);
				pendingCall = null;
				Snackbar.make(avatarImage, ApiError.getErrorMessage(error), Snackbar.LENGTH_SHORT).show();
			}

			@Override
			protected void onSuccess(User loadedUser) {
				pendingCall = null;
				user = loadedUser;
				// The user id and premium flag are saved to Prefs for other screens.
				Prefs.saveUserId(ProfileActivity.this, user.id);
				Prefs.savePremium(ProfileActivity.this, user.isPremium());
				loadingView.setVisibility(View.GONE);
				bindUser();
				state = ProfileState.NORMAL;
				invalidateOptionsMenu();
				// The balance load and then the avatar load run only after the user has loaded.
				loadBalance();
			}
		});
	}

	private void loadBalance() {
		pendingCall = APIHelper.create(this).balance();
		pendingCall.enqueue(new SuccessfulCallback<BalanceResponse>() {
			@Override
			protected void onSuccess(BalanceResponse balanceResponse) {
				pendingCall = null;
				balanceLoaded = true;
				balanceCard.setVisibility(View.VISIBLE);
				TextView cardsText = (TextView) balanceCard.findViewById(R.id.balance_card_text);
				TextView creditsText = (TextView) balanceCard.findViewById(R.id.balance_credit_text);
				TextView goldText = (TextView) balanceCard.findViewById(R.id.balance_gold_text);
				cardsText.setText(String.valueOf(balanceResponse.cards));
				creditsText.setText(String.valueOf(balanceResponse.credits));
				goldText.setText(String.valueOf(balanceResponse.gold));
				Prefs.saveMarketBalance(ProfileActivity.this, balanceResponse);
				// The avatar load follows the balance result whether it succeeded or failed.
				loadAvatar();
			}

			@Override
			protected void onFailed(int statusCode) {
				pendingCall = null;
				balanceLoaded = false;
				balanceCard.setVisibility(View.GONE);
				loadAvatar();
			}
		});
	}

	private void loadAvatar() {
		pendingCall = APIHelper.create(this).mePhoto();
		// The photo request is kept in pendingCall too, so onDestroy can cancel it. ava_me is the
		// drawable resource passed to the callback.
		pendingCall.enqueue(new BitmapCallback("ava_me.png", avatarImage, R.drawable.ava_me));
	}

	@Override
	protected void onReady() {

	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a late callback from updating views of a destroyed activity.
		if (pendingCall != null) {
			pendingCall.cancel();
			pendingCall = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for the picture request is handled here, and the superclass is
		// called in every case.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				if (data != null) {
					try {
						// data.getData() holds the content Uri of the chosen image.
						InputStream input = getContentResolver().openInputStream(data.getData());
						Bitmap picked = BitmapFactory.decodeStream(input);
						input.close();
						// The decoded picture is cropped to a square thumbnail with both sides set
						// to AppConfig.avatarSize pixels; the input bitmap is recycled. A
						// failed decode or stream error is caught and reported.
						uploadPhoto(ThumbnailUtils.extractThumbnail(picked, AppConfig.avatarSize, AppConfig.avatarSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
					} catch (Exception e) {
						Logger.logException(e);
						// uploadPhoto may have failed after locking the avatar.
						avatarProgress.setVisibility(View.GONE);
						avatarImage.setEnabled(true);
						avatarImage.setAlpha(1.0f);
						Snackbar.make(avatarImage, getString(R.string.cannot_pick_photo), Snackbar.LENGTH_LONG).show();
					}
				} else {
					Snackbar.make(avatarImage, getString(R.string.cannot_pick_photo), Snackbar.LENGTH_SHORT).show();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {

			// 226 matches the code passed to requestPermissions. An empty grantResults array, as
			// when the request is interrupted, counts as a denial.
			case 226:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openGallery();

				} else {
					Snackbar.make(avatarImage, getString(R.string.error_permission_denied), Snackbar.LENGTH_LONG).show();
				}
				break;
		}
	}

	private void uploadPhoto(final Bitmap bitmap) {
		// The avatar is locked, showing progress at half opacity, until the upload callback
		// restores it.
		avatarProgress.setVisibility(View.VISIBLE);
		avatarImage.setEnabled(false);
		avatarImage.setAlpha(0.5f);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		// The image is sent as the multipart form field "avatar" with file name avatar.png and
		// type image/png.
		MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", "avatar.png", RequestBody.create(MediaType.parse("image/png"), byteArray));
		APIHelper.create(this).mePhoto(part).enqueue(new SuccessfulCallback<ResponseBody>() {
			@Override
			protected void onSuccess(ResponseBody responseBodyResponse) {
				avatarProgress.setVisibility(View.GONE);
				avatarImage.setEnabled(true);
				avatarImage.setAlpha(1.0f);
				// The new bitmap replaces the shown avatar only after the server accepts it.
				avatarImage.setImageBitmap(bitmap);
				Snackbar.make(avatarImage, R.string.saved, Snackbar.LENGTH_LONG).show();
				// The "update_photo" preference is set to true after a successful upload.
				Prefs.save(ProfileActivity.this, "update_photo", true);
			}

			@Override
			protected void onFailed(int statusCode, String error) {
				avatarProgress.setVisibility(View.GONE);
				avatarImage.setEnabled(true);
				avatarImage.setAlpha(1.0f);
				Snackbar.make(avatarImage, ApiError.getErrorMessage(error), Snackbar.LENGTH_LONG).show();
			}
		});
	}

	private void bindUser() {

		nameText.setText(user.name);
		nameInput.setText(user.name);
		// A blank nick shows the unspecified text, while the input receives the raw value.
		nickText.setText(StringUtils.isBlank(user.nick) ? getString(R.string.guarantor_unspecified) : user.nick);
		nickInput.setText(user.nick);
		descriptionText.setText(user.description);
		descriptionInput.setText(user.description);

		// The avatar border color reflects the user's premium status.
		final int borderColor = androidx.core.content.ContextCompat.getColor(this, user.isPremium() ? R.color.avatarPremium : R.color.avatarNonPremium);
		avatarImage.setBorderColor(borderColor);
		final Date birthdate = DateHelper.parseDate(user.birthday);

		// The age text and the picker label both derive from the same parsed birthdate, and the
		// picker shows the birthday label when there is none.
		birthdayText.setText(DisplayFormats.formatAge(this, birthdate));
		birthdayPicker.setText(birthdate == null ? getString(R.string.birthday) : DateHelper.formatDateAndTime(this, birthdate));

		Date lastActivityDate = DateHelper.parseDateTime(user.lastActivity);

		lastActivityText.setText(DisplayFormats.formatTimeAgo(this, lastActivityDate));
	}

	private void setEditMode(boolean edit) {
		// invalidateOptionsMenu rebuilds the menu so that edit and save match the new state.
		state = edit ? ProfileState.EDIT : ProfileState.NORMAL;
		invalidateOptionsMenu();
		// INVISIBLE rather than GONE keeps each pair's space, so swapping a text for its input
		// does not shift the layout.
		nameText.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
		nameInput.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
		if (edit) {
			// The cursor is placed at the end of the name when editing starts.
			nameInput.setSelection(nameInput.getText().length());
		}

		nickText.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
		nickInput.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);

		// For example, if balanceLoaded is false, the card stays hidden after leaving edit mode.
		balanceCard.setVisibility((edit || !balanceLoaded) ? View.GONE : View.VISIBLE);

		descriptionText.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
		descriptionInput.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);

		birthdayText.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
		birthdayPicker.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);

		// Last activity has no input and is simply hidden while editing.
		lastActivityText.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);

	}

	private void checkStoragePermissionAndPick() {
		// From Android 6.0 the permission must be requested at runtime, and the answer arrives in
		// onRequestPermissionsResult with code 226.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
					, 226);
		} else {
			openGallery();

		}
	}

	private void openGallery() {
		Intent intent = new Intent();
		// The chooser is limited to image content types and is shown with an empty title.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, ""),
				SELECT_PICTURE);
	}


}
