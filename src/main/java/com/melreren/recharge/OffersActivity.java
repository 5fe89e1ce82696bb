/*
 * Shows a list of offers fetched from a server and lets the user book one with a chosen quantity.
 * onCreate copies the saved mobile number and PIN into AppUtils, fills them into
 * AppUtils.OFFER_URL and fetches the offer JSON on a worker thread. A Handler bound to the main
 * thread parses the reply into OfferBean objects and binds them to the list through OfferAdapter.
 * Each row loads its picture from a folder on external storage when listValidFiles finds it there,
 * and otherwise hands the view to DownloadImageTask. The order forms post to
 * AppUtils.OFFER_SUBMIT_URL on another worker thread and show the reply through getInfoDialog.
 */
package com.melreren.recharge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OffersActivity extends BaseActivity {
	private ListView lvoffer;
	/**
	 * The adapter keeps this same list object, so whatever is appended here is what the list view
	 * shows.
	 */
	List<OfferBean> offerList = new ArrayList<OfferBean>();
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		// linearContentLayout and txtHeader are not declared in this class and are inherited from
		// BaseActivity, so super.onCreate runs first. The offers layout is inflated as a child of
		// that container rather than replacing the whole content view.
		inflater.inflate(R.layout.offers, linearContentLayout);
		txtHeader.setText("HP Offers");
		context = this;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}

		// Looked up only after the inflate above, since the id exists only once the offers layout
		// is in the hierarchy.
		lvoffer = (ListView) findViewById(R.id.lvoffer);
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The mobile number and PIN go into static AppUtils fields and default to an empty string
		// when never saved. The booking threads below read these same static fields when they
		// build the POST body.
		AppUtils.RECHARGE_REQUEST_MOBILENO = sharedPrefs
				.getString(AppUtils.USER_NAME_EDIT_TEXT_PREFERENCE, "");
		AppUtils.RECHARGE_REQUEST_PIN = sharedPrefs.getString(AppUtils.PIN_EDIT_TEXT_PREFERENCE, "");

		offerList.clear();
		String parameter = AppUtils.OFFER_URL;
		// The <mobile_number> and <pin> placeholders are replaced with URL-encoded values, so a
		// space becomes '+' and '&' becomes %26 and cannot split the query string. The encoding
		// also turns '$' and '\' into percent escapes, which replaceAll would otherwise treat as
		// special in its replacement text.
		parameter = parameter.replaceAll("<mobile_number>",
				URLEncoder.encode(AppUtils.RECHARGE_REQUEST_MOBILENO));
		parameter = parameter.replaceAll("<pin>", URLEncoder.encode(AppUtils.RECHARGE_REQUEST_PIN));
		// Copied into a final local so the anonymous Thread can capture it.
		final String offerUrl = parameter;

		// Stays on screen until the handler dismisses it. Each branch of case 2 dismisses it,
		// including the catch for a parse failure.
		final ProgressDialog progressDialog = ProgressDialog.show(OffersActivity.this,
				"Getting Offer !!!", "Please Wait...");
		// The fetch runs off the main thread. Its result comes back as a Message with what = 2 and
		// the reply body under the key "text".
		new Thread() {

			// The Thread's field initializer creates this Handler while the Thread object is being
			// constructed in onCreate on the main thread. It is therefore bound to the main
			// looper, and handleMessage may touch views and dialogs. Creating it inside run()
			// would throw, because the worker thread has no Looper.
			private Handler grpmessageHandler2 = new Handler() {

				@Override
				public void handleMessage(Message grpmsg2) {
					super.handleMessage(grpmsg2);

					switch (grpmsg2.what) {
					case 2:
						// On a network failure run() sends the literal text "Error". That is not a
						// JSON array, so new JSONArray throws and the catch shows "Error to
						// connect server." A reply that is blank after trimming takes the "No Data
						// Available." branch instead.
						String grpsms = grpmsg2.getData().getString("text").trim();
						try {
							if (grpsms != null && !grpsms.equals("")) {
								// Expects a top-level array of objects that each carry Id,
								// ItemName, ItemDescription, ItemUrl, ItemImage, Price, MinQty and
								// IsActive. A missing key or wrong type throws out of the loop.
								// Offers added before that element stay in offerList, but no
								// adapter is set. Price and MinQty stay strings and are parsed
								// only in the order form.
								JSONArray jary = new JSONArray(grpsms);
								System.out.println("jary==" + jary.length());
								for (int i = 0; i < jary.length(); i++) {
									JSONObject jo = (JSONObject) jary.get(i);
									OfferBean fb = new OfferBean();
									fb.setId(jo.getInt("Id"));
									fb.setItemName(jo.getString("ItemName"));
									fb.setItemDescription(jo.getString("ItemDescription"));
									fb.setItemUrl(jo.getString("ItemUrl"));
									fb.setItemImage(jo.getString("ItemImage"));
									fb.setPrice(jo.getString("Price"));
									fb.setMinQty(jo.getString("MinQty"));
									fb.setIsActive(jo.getBoolean("IsActive"));
									offerList.add(fb);
								}

								// A new adapter is attached over the full list once parsing
								// finishes. Every parsed offer is shown, whatever its IsActive
								// value.
								OfferAdapter adapter = new OfferAdapter(OffersActivity.this,
										offerList);
								lvoffer.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								progressDialog.dismiss();
							} else {
								progressDialog.dismiss();
								Toast.makeText(OffersActivity.this, "No Data Available.",
										Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {
							progressDialog.dismiss();
							Toast.makeText(OffersActivity.this, "Error to connect server.",
									Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
			};

			@Override
			public void run() {
				// Message.obtain takes a Message from the pool. what = 2 is the only case the
				// handler acts on.
				Message grpresp = Message.obtain();
				grpresp.what = 2;
				String grptext;
				try {
					// Any exception from the GET is replaced by the text "Error". The handler
					// therefore always gets a message and can dismiss the progress dialog.
					grptext = CustomHttpClient.executeHttpGet(offerUrl);
					Bundle b = new Bundle();
					b.putString("text", grptext);
					grpresp.setData(b);
				} catch (Exception e) {
					grptext = "Error";
					e.printStackTrace();
					Bundle b = new Bundle();
					b.putString("text", grptext);
					grpresp.setData(b);
				}
				// Queues the result to the main thread, after which the worker thread ends.
				grpmessageHandler2.sendMessage(grpresp);
			}
		}.start();
	}

	/**
	 * Binds OfferBean rows to the offer_raw layout and wires each row's picture, web button and
	 * book button to dialogs for details and ordering. It reads the list it was given directly, so
	 * its size and contents follow offerList.
	 */
	public class OfferAdapter extends BaseAdapter {
		private Context context;
		private List<OfferBean> offers;
		/**
		 * Obtained once in the constructor from LAYOUT_INFLATER_SERVICE and reused for every row.
		 */
		private LayoutInflater inflater = null;

		public OfferAdapter(Context context, List<OfferBean> offers) {
			this.context = context;
			this.offers = offers;
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return offers.size();
		}

		/**
		 * Returns the position itself rather than the bean. The code here reads
		 * offers.get(position) directly instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds the row's child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		public class ViewHolder {

			public TextView textName, textPrice, textDescription;
			public Button btnWeb, btnBook;
			public ImageView imageItem;

		}

		/**
		 * Inflates a row only when the ListView has no view to recycle; otherwise it reuses
		 * convertView and its ViewHolder. Text, image and all three click listeners are set again
		 * on every call. A recycled row may have shown another offer, and the listeners must
		 * capture this position's bean fbb.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			if (convertView == null) {
				// Passing the parent with false uses the parent's layout params without attaching,
				// because ListView adds the row itself.
				vi = inflater.inflate(R.layout.offer_raw, parent, false);
				holder = new ViewHolder();

				holder.textName = (TextView) vi.findViewById(R.id.textname);
				holder.textDescription = (TextView) vi.findViewById(R.id.textdisc);
				holder.textPrice = (TextView) vi.findViewById(R.id.textprice);
				holder.btnWeb = (Button) vi.findViewById(R.id.btnweb);
				holder.btnBook = (Button) vi.findViewById(R.id.btnbook);
				holder.imageItem = (ImageView) vi.findViewById(R.id.imageitem);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			final OfferBean fbb = offers.get(position);
			holder.textName.setText(fbb.getItemName());
			holder.textDescription.setText(fbb.getItemDescription());
			// The price is shown as its stored text with a "Rs. " prefix and no number formatting.
			holder.textPrice.setText("Rs. " + fbb.getPrice());

			// The image path drops its first character, and the file name is everything after the
			// last '/', trimmed. For example "./img/a.jpg" gives imgurl "/img/a.jpg" and imgnm
			// "a.jpg". imgurl is used for the download address, while only imgnm names the file on
			// disk.
			String imgurl = fbb.getItemImage().substring(1);
			String imgnm = imgurl.substring(imgurl.lastIndexOf("/") + 1).trim();
			// The list is non-empty only when a file with exactly this name is already in
			// RechargeApp/DownloadImages. In that case the picture is decoded from disk and no
			// download starts.
			List<String> listimgnm = listValidFiles(imgnm);
			if (listimgnm.size() > 0) {
				Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
						.toString() + "/RechargeApp/DownloadImages/" + imgnm);
				holder.imageItem.setImageBitmap(bmp);
			} else {
				// Otherwise the full address is stored as the ImageView's tag before the view is
				// passed to a new DownloadImageTask. Each getView call without a stored file
				// starts another task.
				holder.imageItem.setTag(AppUtils.OFFER_IMAGE_URL + imgurl);
				DownloadImageTask mTask = new DownloadImageTask();
				mTask.execute(holder.imageItem);
			}

			// Tapping the picture opens the full-screen offer_details dialog for this row's offer.
			// Its own book button leads on to the order form.
			holder.imageItem.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Built from the adapter's context, which is the activity passed in onCreate,
					// so the dialog belongs to the activity window.
					final Dialog detailsDialog = new Dialog(context);
					detailsDialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND,
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					// Must run before setContentView, because a window rejects feature requests
					// once content has been added.
					detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View detailsView = inflater.inflate(R.layout.offer_details, null);
					detailsDialog.setContentView(detailsView);
					// Set after setContentView so the details dialog fills the screen. The order
					// forms below use WRAP_CONTENT height instead.
					detailsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					detailsDialog.show();
					final TextView textname22 = (TextView) detailsView
							.findViewById(R.id.textname22);
					final TextView textdisc22 = (TextView) detailsView
							.findViewById(R.id.textdisc22);
					final TextView textprice22 = (TextView) detailsView
							.findViewById(R.id.textprice22);
					Button btnbook22 = (Button) detailsView.findViewById(R.id.btnbook22);
					ImageView imageitem22 = (ImageView) detailsView.findViewById(R.id.imageitem22);

					textname22.setText(fbb.getItemName());
					textdisc22.setText(fbb.getItemDescription());
					textprice22.setText("Rs. " + fbb.getPrice());

					// Uses the same name derivation and disk-or-download choice as the list row,
					// applied to the dialog's image view.
					String imgurl = fbb.getItemImage().substring(1);
					System.out.println("imgurl=" + imgurl);
					String imgnm = imgurl.substring(imgurl.lastIndexOf("/") + 1).trim();
					System.out.println("imgnm=" + imgnm);
					List<String> listimgnm = listValidFiles(imgnm);
					if (listimgnm.size() > 0) {
						Bitmap bmp = BitmapFactory
								.decodeFile(Environment.getExternalStorageDirectory().toString()
										+ "/RechargeApp/DownloadImages/" + imgnm);
						imageitem22.setImageBitmap(bmp);
					} else {
						imageitem22.setTag(AppUtils.OFFER_IMAGE_URL + imgurl);
						DownloadImageTask mTask = new DownloadImageTask();
						mTask.execute(imageitem22);
					}

					// Opens offer_registration on top of the details dialog, which stays open
					// underneath.
					btnbook22.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final Dialog viewDialog = new Dialog(context);
							viewDialog.getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_DIM_BEHIND,
									WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							LayoutInflater inflater = (LayoutInflater) context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final View dialogViewr = inflater.inflate(
									R.layout.offer_registration, null);
							viewDialog.setContentView(dialogViewr);
							viewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							viewDialog.show();
							Button btnBookOrder = (Button) viewDialog
									.findViewById(R.id.btnBookOrder);
							final TextView txtPrice = (TextView) viewDialog
									.findViewById(R.id.txtPrice);
							final TextView textqtymin = (TextView) viewDialog
									.findViewById(R.id.textqtymin);
							final TextView txtTotalPrice = (TextView) viewDialog
									.findViewById(R.id.txtTotalPrice);
							final EditText edtQty = (EditText) viewDialog.findViewById(R.id.edtQty);
							TextView txtHeaderitem = (TextView) viewDialog
									.findViewById(R.id.txtHeaderitem);
							txtHeaderitem.setText(fbb.getItemName() + "");
							// Price, id, minimum quantity and name are copied into finals so the
							// watcher, the book handler and the worker thread can capture them.
							final String price = fbb.getPrice();
							final int prid = fbb.getId();
							final String prqt = fbb.getMinQty();
							final String prnm = fbb.getItemName();
							textqtymin.setText("Min Quantity : " + prqt);
							txtPrice.setText(price + "");
							// The quantity starts at the offer's minimum. The total is computed
							// once here because this setText runs before the TextWatcher is
							// attached, so the watcher does not fire for it.
							edtQty.setText(prqt);

							// Total = quantity parsed as int times price parsed as double. For
							// MinQty "5" and Price "12.5" this shows "Rs. 62.5"; for Price "10" it
							// shows "Rs. 50.0", since the product is a double. If either string
							// fails to parse, the exception is caught and the total text is left
							// unchanged.
							try {
								String totalqty = edtQty.getText().toString().trim();
								int totalQtyConv = Integer.parseInt(totalqty);
								double totalPriceConv = Double.parseDouble(price);
								double finalamt = totalQtyConv * totalPriceConv;
								txtTotalPrice.setText("Rs. " + finalamt);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Recomputes the total on every edit. When the field becomes empty or
							// non-numeric, parsing throws and the previous total stays on screen.
							// That is why the book handler checks the entered quantity itself.
							edtQty.addTextChangedListener(new TextWatcher() {

								public void onTextChanged(CharSequence s, int start, int before,
										int count) {

									try {
										String totalqty = edtQty.getText().toString().trim();
										int totalQtyConv = Integer.parseInt(totalqty);
										double totalPriceConv = Double.parseDouble(price);
										double finalamt = totalQtyConv * totalPriceConv;
										txtTotalPrice.setText("Rs. " + finalamt);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count,
										int after) {

								}

								@Override
								public void afterTextChanged(Editable s) {

								}
							});
							btnBookOrder.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The Amount sent is the displayed total with "Rs." removed,
									// so "Rs. 62.5" becomes "62.5". It is the last total the
									// watcher managed to compute.
									String ttlprice = txtTotalPrice.getText().toString()
											.replace("Rs.", "").trim();
									String prqty = edtQty.getText().toString().trim();
									final int qt = Integer.parseInt(prqt);
									// Checks run in order: empty quantity, empty total, then a
									// quantity below the minimum qt. A quantity that fails to
									// parse leaves intqty at 0 and so fails any positive minimum.
									// With a minimum of 5, entering "3" shows the toast, while "7"
									// closes the form and sends the order.
									if (prqty.length() <= 0) {
										Toast.makeText(
												OffersActivity.this,
												"Quantity must be grater or equal Minimum Quantity.",
												Toast.LENGTH_LONG).show();
									} else if (ttlprice.length() <= 0) {
										Toast.makeText(OffersActivity.this, "Invalid Amount.",
												Toast.LENGTH_LONG).show();
									} else {
										int intqty = 0;
										try {
											intqty = Integer.parseInt(prqty);
										} catch (Exception e) {

										}

										if (intqty < qt) {
											Toast.makeText(
													OffersActivity.this,
													"Quantity must be grater or equal Minimum Quantity.",
													Toast.LENGTH_LONG).show();
										} else {
											// The form closes before sending, so only the progress
											// dialog is on screen while the POST runs.
											viewDialog.dismiss();
											final ProgressDialog progressDialog = ProgressDialog
													.show(OffersActivity.this, "Sending Request!!!",
															"Please Wait...");

											new Thread() {

												// As in onCreate, this Handler is created while the
												// Thread is constructed on the main thread, so
												// getInfoDialog runs on the UI thread.
												private Handler grpmessageHandler2 = new Handler() {

													@Override
													public void handleMessage(Message grpmsg2) {
														super.handleMessage(grpmsg2);

														switch (grpmsg2.what) {
														case 2:
															String res = grpmsg2.getData()
																	.getString("text").trim();
															// Shows the server's reply text as it is, or "Error"
															// if the request threw.
															getInfoDialog(res);

															break;

														}
														// Called after the switch, so the progress dialog
														// closes for any message and not only for what = 2.
														progressDialog.dismiss();
													}
												};

												@Override
												public void run() {
													Message grpresp = Message.obtain();
													grpresp.what = 2;
													String grptext;
													try {

														// The form fields are Mob, pin, Cmd fixed to
														// OFFERBOOK, ItemId, ItemName, Amount, Qty and
														// source fixed to ANDROID. Mob and pin come from the
														// static AppUtils fields at the moment the thread
														// runs. The capacity of 1 only sizes the list at
														// first, and it grows as pairs are added.
														ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
																1);
														nameValuePairs
																.add(new BasicNameValuePair(
																		"Mob",
																		AppUtils.RECHARGE_REQUEST_MOBILENO));
														nameValuePairs
																.add(new BasicNameValuePair(
																		"pin",
																		AppUtils.RECHARGE_REQUEST_PIN));
														nameValuePairs.add(new BasicNameValuePair(
																"Cmd", "OFFERBOOK"));
														nameValuePairs.add(new BasicNameValuePair(
																"ItemId", "" + prid));
														nameValuePairs.add(new BasicNameValuePair(
																"ItemName", prnm));
														nameValuePairs.add(new BasicNameValuePair(
																"Amount", ttlprice));
														nameValuePairs.add(new BasicNameValuePair(
																"Qty", prqty));

														nameValuePairs.add(new BasicNameValuePair(
																"source", "ANDROID"));

														grptext = CustomHttpClient
																.executeHttpPost(AppUtils.OFFER_SUBMIT_URL,
																		nameValuePairs);

														System.out.println("url----" + grptext);

														Bundle b = new Bundle();
														b.putString("text", grptext);
														grpresp.setData(b);

													} catch (Exception ex) {
														// A failure goes through the same message path with
														// the text "Error", so the progress dialog is still
														// dismissed.
														grptext = "Error";
														Bundle b = new Bundle();
														b.putString("text", grptext);
														grpresp.setData(b);
														ex.printStackTrace();

													}
													grpmessageHandler2.sendMessage(grpresp);

												}
											}.start();

										}
									}

								}
							});
						}
					});

				}
			});

			// The web button opens the same details dialog as tapping the picture, with the same
			// chain on to the order form.
			holder.btnWeb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final Dialog detailsDialog = new Dialog(context);
					detailsDialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND,
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View detailsView = inflater.inflate(R.layout.offer_details, null);
					detailsDialog.setContentView(detailsView);
					detailsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					detailsDialog.show();
					final TextView textname22 = (TextView) detailsView
							.findViewById(R.id.textname22);
					final TextView textdisc22 = (TextView) detailsView
							.findViewById(R.id.textdisc22);
					final TextView textprice22 = (TextView) detailsView
							.findViewById(R.id.textprice22);
					Button btnbook22 = (Button) detailsView.findViewById(R.id.btnbook22);
					ImageView imageitem22 = (ImageView) detailsView.findViewById(R.id.imageitem22);

					textname22.setText(fbb.getItemName());
					textdisc22.setText(fbb.getItemDescription());
					textprice22.setText("Rs. " + fbb.getPrice());

					// Same name derivation as the list row: first character dropped, file name
					// taken after the last '/'.
					String imgurl = fbb.getItemImage().substring(1);

					String imgnm = imgurl.substring(imgurl.lastIndexOf("/") + 1).trim();
					List<String> listimgnm = listValidFiles(imgnm);
					if (listimgnm.size() > 0) {
						Bitmap bmp = BitmapFactory
								.decodeFile(Environment.getExternalStorageDirectory().toString()
										+ "/RechargeApp/DownloadImages/" + imgnm);
						imageitem22.setImageBitmap(bmp);
					} else {
						imageitem22.setTag(AppUtils.OFFER_IMAGE_URL + imgurl);
						DownloadImageTask mTask = new DownloadImageTask();
						mTask.execute(imageitem22);
					}
					// Same booking path as from the picture's details dialog: order form, quantity
					// checks, then the POST.
					btnbook22.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final Dialog viewDialog = new Dialog(context);
							viewDialog.getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_DIM_BEHIND,
									WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							LayoutInflater inflater = (LayoutInflater) context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							final View dialogViewr = inflater.inflate(
									R.layout.offer_registration, null);
							viewDialog.setContentView(dialogViewr);
							viewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							viewDialog.show();
							Button btnBookOrder = (Button) viewDialog
									.findViewById(R.id.btnBookOrder);
							final TextView txtPrice = (TextView) viewDialog
									.findViewById(R.id.txtPrice);
							final TextView textqtymin = (TextView) viewDialog
									.findViewById(R.id.textqtymin);
							final TextView txtTotalPrice = (TextView) viewDialog
									.findViewById(R.id.txtTotalPrice);
							final EditText edtQty = (EditText) viewDialog.findViewById(R.id.edtQty);
							final String price = fbb.getPrice();
							TextView txtHeaderitem = (TextView) viewDialog
									.findViewById(R.id.txtHeaderitem);
							txtHeaderitem.setText(fbb.getItemName() + "");
							final int prid = fbb.getId();
							final String prqt = fbb.getMinQty();
							final String prnm = fbb.getItemName();
							textqtymin.setText("Min Quantity : " + prqt);
							txtPrice.setText(price + "");
							// Starts at the minimum quantity; the one-off total below covers this
							// setText, which happens before the watcher exists.
							edtQty.setText(prqt);

							try {
								String totalqty = edtQty.getText().toString().trim();
								int totalQtyConv = Integer.parseInt(totalqty);
								double totalPriceConv = Double.parseDouble(price);
								double finalamt = totalQtyConv * totalPriceConv;
								txtTotalPrice.setText("Rs. " + finalamt);
							} catch (Exception e) {
								e.printStackTrace();
							}

							edtQty.addTextChangedListener(new TextWatcher() {

								public void onTextChanged(CharSequence s, int start, int before,
										int count) {

									try {
										String totalqty = edtQty.getText().toString().trim();
										int totalQtyConv = Integer.parseInt(totalqty);
										double totalPriceConv = Double.parseDouble(price);
										double finalamt = totalQtyConv * totalPriceConv;
										txtTotalPrice.setText("Rs. " + finalamt);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count,
										int after) {

								}

								@Override
								public void afterTextChanged(Editable s) {

								}
							});
							btnBookOrder.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Same validation order and request fields as the order form
									// reached from the picture.
									String ttlprice = txtTotalPrice.getText().toString()
											.replace("Rs.", "").trim();
									String prqty = edtQty.getText().toString().trim();
									final int qt = Integer.parseInt(prqt);
									if (prqty.length() <= 0) {
										Toast.makeText(
												OffersActivity.this,
												"Quantity must be grater or equal Minimum Quantity.",
												Toast.LENGTH_LONG).show();
									} else if (ttlprice.length() <= 0) {
										Toast.makeText(OffersActivity.this, "Invalid Amount.",
												Toast.LENGTH_LONG).show();
									} else {
										int intqty = 0;
										try {
											intqty = Integer.parseInt(prqty);
										} catch (Exception e) {

										}

										if (intqty < qt) {
											Toast.makeText(
													OffersActivity.this,
													"Quantity must be grater or equal Minimum Quantity.",
													Toast.LENGTH_LONG).show();
										} else {
											viewDialog.dismiss();
											final ProgressDialog progressDialog = ProgressDialog
													.show(OffersActivity.this, "Sending Request!!!",
															"Please Wait...");

											new Thread() {

												// Bound to the main looper for the same reason as
												// above, so the reply dialog is built on the UI
												// thread.
												private Handler grpmessageHandler2 = new Handler() {

													@Override
													public void handleMessage(Message grpmsg2) {
														super.handleMessage(grpmsg2);

														switch (grpmsg2.what) {
														case 2:
															String res = grpmsg2.getData()
																	.getString("text").trim();
															getInfoDialog(res);

															break;

														}
														progressDialog.dismiss();
													}
												};

												@Override
												public void run() {
													Message grpresp = Message.obtain();
													grpresp.what = 2;
													String grptext;
													try {

														ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
																1);
														nameValuePairs
																.add(new BasicNameValuePair(
																		"Mob",
																		AppUtils.RECHARGE_REQUEST_MOBILENO));
														nameValuePairs
																.add(new BasicNameValuePair(
																		"pin",
																		AppUtils.RECHARGE_REQUEST_PIN));
														nameValuePairs.add(new BasicNameValuePair(
																"Cmd", "OFFERBOOK"));
														nameValuePairs.add(new BasicNameValuePair(
																"ItemId", "" + prid));
														nameValuePairs.add(new BasicNameValuePair(
																"ItemName", prnm));
														nameValuePairs.add(new BasicNameValuePair(
																"Amount", ttlprice));
														nameValuePairs.add(new BasicNameValuePair(
																"Qty", prqty));

														nameValuePairs.add(new BasicNameValuePair(
																"source", "ANDROID"));

														grptext = CustomHttpClient
																.executeHttpPost(AppUtils.OFFER_SUBMIT_URL,
																		nameValuePairs);

														System.out.println("url----" + grptext);

														Bundle b = new Bundle();
														b.putString("text", grptext);
														grpresp.setData(b);

													} catch (Exception ex) {
														grptext = "Error";
														Bundle b = new Bundle();
														b.putString("text", grptext);
														grpresp.setData(b);
														ex.printStackTrace();

													}
													grpmessageHandler2.sendMessage(grpresp);

												}
											}.start();

										}
									}

								}
							});
						}
					});
				}
			});
			// The book button skips the details dialog and opens the order form directly.
			holder.btnBook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog viewDialog = new Dialog(context);
					viewDialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND,
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View dialogViewr = inflater.inflate(R.layout.offer_registration, null);
					viewDialog.setContentView(dialogViewr);
					viewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					viewDialog.show();
					Button btnBookOrder = (Button) viewDialog.findViewById(R.id.btnBookOrder);
					final TextView txtPrice = (TextView) viewDialog.findViewById(R.id.txtPrice);
					final TextView textqtymin = (TextView) viewDialog.findViewById(R.id.textqtymin);
					final TextView txtTotalPrice = (TextView) viewDialog
							.findViewById(R.id.txtTotalPrice);
					final EditText edtQty = (EditText) viewDialog.findViewById(R.id.edtQty);
					final String price = fbb.getPrice();
					TextView txtHeaderitem = (TextView) viewDialog.findViewById(R.id.txtHeaderitem);
					txtHeaderitem.setText(fbb.getItemName() + "");
					final int prid = fbb.getId();
					final String prqt = fbb.getMinQty();
					final String prnm = fbb.getItemName();
					textqtymin.setText("Min Quantity : " + prqt);
					txtPrice.setText(price + "");
					// Starts at the minimum quantity; the total below is computed once because the
					// watcher is attached only after this setText.
					edtQty.setText(prqt);

					try {
						String totalqty = edtQty.getText().toString().trim();
						int totalQtyConv = Integer.parseInt(totalqty);
						double totalPriceConv = Double.parseDouble(price);
						double finalamt = totalQtyConv * totalPriceConv;
						txtTotalPrice.setText("Rs. " + finalamt);
					} catch (Exception e) {
						e.printStackTrace();
					}

					edtQty.addTextChangedListener(new TextWatcher() {

						public void onTextChanged(CharSequence s, int start, int before, int count) {

							try {
								String totalqty = edtQty.getText().toString().trim();
								int totalQtyConv = Integer.parseInt(totalqty);
								double totalPriceConv = Double.parseDouble(price);
								double finalamt = totalQtyConv * totalPriceConv;
								txtTotalPrice.setText("Rs. " + finalamt);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
					btnBookOrder.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Same checks in the same order: empty quantity, empty total, then
							// below the minimum.
							String ttlprice = txtTotalPrice.getText().toString().replace("Rs.", "")
									.trim();
							String prqty = edtQty.getText().toString().trim();
							final int qt = Integer.parseInt(prqt);
							if (prqty.length() <= 0) {
								Toast.makeText(OffersActivity.this,
										"Quantity must be grater or equal Minimum Quantity.",
										Toast.LENGTH_LONG).show();
							} else if (ttlprice.length() <= 0) {
								Toast.makeText(OffersActivity.this, "Invalid Amount.",
										Toast.LENGTH_LONG).show();
							} else {
								int intqty = 0;
								try {
									intqty = Integer.parseInt(prqty);
								} catch (Exception e) {

								}

								if (intqty < qt) {
									Toast.makeText(OffersActivity.this,
											"Quantity must be grater or equal Minimum Quantity.",
											Toast.LENGTH_LONG).show();
								} else {
									// The form closes before the POST starts, and the handler
									// below dismisses the progress dialog and shows the reply.
									viewDialog.dismiss();
									final ProgressDialog progressDialog = ProgressDialog.show(
											OffersActivity.this, "Sending Request!!!",
											"Please Wait...");

									new Thread() {

										private Handler grpmessageHandler2 = new Handler() {

											@Override
											public void handleMessage(Message grpmsg2) {
												super.handleMessage(grpmsg2);

												switch (grpmsg2.what) {
												case 2:
													String res = grpmsg2.getData().getString("text")
															.trim();
													getInfoDialog(res);

													break;

												}
												progressDialog.dismiss();
											}
										};

										@Override
										public void run() {
											Message grpresp = Message.obtain();
											grpresp.what = 2;
											String grptext;
											try {

												ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
														1);
												nameValuePairs.add(new BasicNameValuePair("Mob",
														AppUtils.RECHARGE_REQUEST_MOBILENO));
												nameValuePairs.add(new BasicNameValuePair("pin",
														AppUtils.RECHARGE_REQUEST_PIN));
												nameValuePairs.add(new BasicNameValuePair("Cmd",
														"OFFERBOOK"));
												nameValuePairs.add(new BasicNameValuePair("ItemId",
														"" + prid));
												nameValuePairs.add(new BasicNameValuePair(
														"ItemName", prnm));
												nameValuePairs.add(new BasicNameValuePair("Amount",
														ttlprice));
												nameValuePairs.add(new BasicNameValuePair("Qty",
														prqty));

												nameValuePairs.add(new BasicNameValuePair("source",
														"ANDROID"));

												// Runs on the worker thread; its reply, or "Error"
												// on an exception, reaches the main thread through
												// the handler.
												grptext = CustomHttpClient.executeHttpPost(
														AppUtils.OFFER_SUBMIT_URL, nameValuePairs);

												System.out.println("url----" + grptext);

												Bundle b = new Bundle();
												b.putString("text", grptext);
												grpresp.setData(b);

											} catch (Exception ex) {
												grptext = "Error";
												Bundle b = new Bundle();
												b.putString("text", grptext);
												grpresp.setData(b);
												ex.printStackTrace();

											}
											grpmessageHandler2.sendMessage(grpresp);

										}
									}.start();

								}
							}

						}
					});
				}
			});

			return vi;
		}
	}

	/**
	 * Looks for a file named exactly filename in RechargeApp/DownloadImages on external storage,
	 * creating RechargeApp and then DownloadImages if they are absent. It returns an empty list
	 * when storage is not mounted or there is no match. Callers only test whether the size is
	 * above zero.
	 */
	private List<String> listValidFiles(final String filename) {
		final List<String> filelis = new ArrayList<String>();

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String extStorageDirectoryMain = Environment.getExternalStorageDirectory().toString();
			File bonrixNewFolder2 = new File(extStorageDirectoryMain + "/" + "RechargeApp");
			// mkdir creates one level only, so RechargeApp must exist before DownloadImages is
			// made. On a folder that already exists it returns false and changes nothing.
			bonrixNewFolder2.mkdir();

			String extStorageDirectory = Environment.getExternalStorageDirectory().toString()
					+ "/RechargeApp";
			File myNewFolder = new File(extStorageDirectory + "/" + "DownloadImages");
			myNewFolder.mkdir();

			File dir = new File(Environment.getExternalStorageDirectory().toString()
					+ "/RechargeApp/DownloadImages");
			// The filter only collects the matching name; the listing result itself is unused
			dir.list(new FilenameFilter() {

				// Matching is exact and case-sensitive. accept returns false for every name, so
				// the listing array stays empty and matches are gathered in filelis instead.
				public boolean accept(File dir, String name) {
					if (name.equals(filename)) {
						filelis.add(name);
					}
					return false;
				}
			});
		}

		return filelis;
	}

	/**
	 * Shows a reply text in the customdialog layout under the title "Info". Because it is not
	 * cancelable, back and outside taps do not close it; OK and Cancel both just dismiss it.
	 */
	private void getInfoDialog(String message) {
		final Dialog dialog2 = new Dialog(OffersActivity.this);
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.customdialog);
		dialog2.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView title = (TextView) dialog2.findViewById(R.id.textViewtitle1);
		title.setText("Info");
		TextView textmsg = (TextView) dialog2.findViewById(R.id.textViewmsg1);
		textmsg.setText(message);
		// Lets a long server reply scroll inside the text view.
		textmsg.setMovementMethod(new ScrollingMovementMethod());
		dialog2.setCancelable(false);
		Button buttonOK = (Button) dialog2.findViewById(R.id.BTN_OK1);
		buttonOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
		Button buttonCancel = (Button) dialog2.findViewById(R.id.BTN_CANCEL1);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
		dialog2.show();
	}

	/**
	 * Back finishes this screen and starts HomeScreenActivity. The home key finishes and sends the
	 * task to the background. Both return true so the event is consumed, and any other key goes to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isClose = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent intent = new Intent(OffersActivity.this, HomeScreenActivity.class);
			startActivity(intent);
			// Applies the slide-from-left transition to the startActivity call just before it.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			moveTaskToBack(true);
		} else {
			isClose = super.onKeyDown(keyCode, event);
		}
		return isClose;
	}
}
