/*
 * Turns the photo held in CropImage.bGen into pencil, crayon, watercolour, oil and blackboard
 * renderings and lets the user save or share the result. On start, CaptureAsync scales the photo
 * to fit the screen box and runs it through one GPUImageView to build shared layers: grayscale
 * (bmpA), its inversion (bmpB) and a darkened, blurred layer (bmpD), with colorBitmap kept as the
 * colour source. Each effect button sets flags, moves the seek bars and starts one AsyncTask,
 * which reads those layers, blends them with one of three per-channel formulas and shows the
 * result in imageviewUniversalDraw. When the user releases a seek bar, its value becomes
 * gaussfloat (blur) or sharpfloat (sharpen), and the task chosen by buttonFlag runs again. All
 * tasks share mGPUImageView, mFilter and mFilterAdjuster, so each one leaves that state behind for
 * the next.
 */
package photo.pencil.sketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Implements View.OnClickListener for the back, save and share images. The effect buttons instead
 * reach onButtonClick, which is presumably wired from the layout because no listener for them is
 * set here.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Every effect task writes its result here, and save or share reads the image back through the
	 * container view that holds it.
	 */
	static ImageView imageviewUniversalDraw;
	/**
	 * Tells the seek bar release handlers which task to rerun: 0 black-and-white texture, 2 pencil
	 * smooth, 4 pencil hard, 6 black-and-white oil, 10 colour texture, 12 colour smooth, 14 colour
	 * hard, 16 colour oil and 20 watercolour. The value 100 matches no case, so a release then
	 * does nothing.
	 */
	int buttonFlag;
	boolean hardcounter;
	static ImageView paintButton;
	ImageView backPaint;
	ImageView paintReset;
	Dialog dial_save;
	ToggleButton toggleButton;
	RelativeLayout seekbarRelativeLayout;
	/**
	 * Belongs to the filter last chosen through switchFilterTo or switchFilterTo2, so each
	 * adjust() call acts on that filter object.
	 */
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	LinearLayout upperSeekbarLinearLayout, lowerSeekbarLinearLayout;
	Animation bUp, bDown;
	LinearLayout BWLinearlayout;
	LinearLayout ColorLinearlayout;
	ImageView backImage, saveImageB, shareImageB, lowerseekImageView,
			upperseekImageView, OK;
	/**
	 * The lower seek bar sets this to progress / divFlag. The effect tasks use it as the sharpen
	 * strength, and several of them raise it to their own minimum and write that floor back into
	 * this field.
	 */
	float sharpfloat;
	/**
	 * The upper seek bar sets this to mulFlag * progress, and the smooth and hard tasks read it as
	 * the blur amount.
	 */
	float gaussfloat;
	/**
	 * Multiplies the upper seek bar's progress into gaussfloat, so the same slider position gives
	 * a different blur for each effect.
	 */
	int mulFlag;
	/**
	 * Divides the lower seek bar's progress into sharpfloat. It starts at 1 so the divisor is
	 * never zero before any button is pressed, and every value onButtonClick assigns is 1 or more.
	 */
	int divFlag = 1;

	private GPUImageView mGPUImageView;
	GPUImageFilter mFilter;
	SeekBar seekbarUpper, seekbarLower;

	/**
	 * Records whether the last effect button left the seek bars hidden. onButtonClick reads it
	 * before the switch updates it, so the value always describes the previous click.
	 */
	int animFlag;
	/**
	 * The fitted width and height from scalingGpuImageView. adjIniDimen forces every GPU capture
	 * to this size.
	 */
	Point fittedSize;

	static Bitmap bitmapTest, bmpSave;
	static RelativeLayout mainRelativeView;

	// ColorPencil
	int colorint;

	/**
	 * Textures that overlayEffect lays over a texture result, indexed by the n passed to
	 * TextureEffect_Async. There are ten entries, so valid indices are 0..9, and indices 3 and 4
	 * use the same resource.
	 */
	private final int[] effect_Pencil_drawable = new int[] {
			R.drawable.crayon_12, R.drawable.cross_1n,
			R.drawable.speciaeffect, R.drawable.crayon_vertical,
			R.drawable.crayon_vertical, R.drawable.money_1,
			R.drawable.crayon_dot, R.drawable.watercolor_3,
			R.drawable.watercolor_2, R.drawable.halftonebk3 };

	/**
	 * Remembers the texture index of the last black-and-white texture button, so a seek bar
	 * release under buttonFlag 0 reruns with the same texture.
	 */
	int pencilBWInt;

	// -----AD Mob
	InterstitialAd mInterstitialAd;

	/**
	 * setupButtons must run before setupListeners and before CaptureAsync, because both use the
	 * views it looks up. CaptureAsync runs last because it needs mGPUImageView to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// AD MOB

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Reloads an ad whenever one closes, so isLoaded() can be true again at the next back,
		// save or toggle point.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();

			}
		});
		// Begin loading your interstitial.
		requestNewInterstitial();

		setupButtons();
		setupListeners();

		new CaptureAsync().execute();
	}

	/**
	 * Builds the shared layers once per activity. Every effect task depends on bmpA, bmpB, bmpD
	 * and colorBitmap, which this task fills.
	 */
	class CaptureAsync extends AsyncTask<String, Void, String> {

		ProgressDialog progressD;
		Bitmap originalBitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressD = new ProgressDialog(MainActivity.this);
			progressD.setMessage("Sketching . . .");
			// A dialog that cannot be cancelled blocks the effect buttons until the base layers
			// exist.
			progressD.setCancelable(false);
			progressD.show();

		}

		@Override
		protected String doInBackground(String... params) {
			// The order matters: startSetupMethod sets fittedSize and colorBitmap, and adjIniDimen
			// uses fittedSize to fix the capture size.
			originalBitmap = adjIniDimen(startSetupMethod());

			try {

				// The chain runs from the inside out: bmpA grayscales and stores its layer, bmpB
				// inverts it and stores its own, bmpC applies exposure at -400, and bmpD blurs at
				// 100. Only the final result is stored in the bmpD field.
				bmpD = bmpD(bmpC(bmpB(bmpA(originalBitmap))));

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			imageviewUniversalDraw.setImageDrawable(null);
			// The scaled colour photo is shown first, not a sketch. An effect appears only after a
			// button is pressed.
			imageviewUniversalDraw.setImageBitmap(originalBitmap);
			progressD.dismiss();

		}
	}

	/**
	 * Dodges bmpD against the grayscale image (bmpA), or against the colour image (colorBitmap)
	 * when color is set. It can add pixelation and lookup passes for the watercolour look, then
	 * sharpens and overlays texture n. n indexes effect_Pencil_drawable, so it must be in 0..9.
	 */
	class TextureEffect_Async extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd2;
		int n;
		boolean color;
		boolean waterColor;

		/**
		 * The Boolean parameters are unboxed into primitives, so passing null throws a
		 * NullPointerException here.
		 */
		private TextureEffect_Async(int n, Boolean b, Boolean waterColor) {
			this.n = n;
			this.color = b;
			this.waterColor = waterColor;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd2 = new ProgressDialog(MainActivity.this);
			pd2.setMessage("Sketching. . .");
			pd2.setCancelable(false);
			pd2.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Bitmap bmpCom;
			// Works on a copy because the copy is recycled at the end, while bmpD must stay usable
			// for later runs.
			Bitmap bmpD1 = bmpD.copy(Bitmap.Config.ARGB_8888, true);

			Bitmap bmp;

			if (color) {
				bmp = colorBitmap.copy(Bitmap.Config.ARGB_8888, true);

			} else {
				bmp = bmpA.copy(Bitmap.Config.ARGB_8888, true);

			}

			// Applies colordodgePenE to each channel, with the layer channel as the mask and bmpD1
			// as the image. For example, a mask of 100 over an image of 50 gives 25600 / 205 =
			// 124, and over an image of 200 gives 25600 / 55 = 465, which is limited to 255.
			bmpCom = ColorDodgeBlendPenE(bmpD1, bmp);

			if (waterColor) {
				// Switches the view back to a plain GPUImageFilter before loading the bitmap, so
				// the newly loaded image is not rendered through the previous pass's filter. The
				// next switchFilterTo2 then installs the effect on it.
				mGPUImageView.setFilter(new GPUImageFilter());
				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpCom));

				// switchFilterTo2 installs the pixelation filter only if mFilter is of a different
				// class. When it does, mFilterAdjuster is rebuilt for it before adjust(1) runs.
				switchFilterTo2(new GPUImagePixelationFilter());
				mFilterAdjuster.adjust(1);

				try {
					bmpCom = mGPUImageView.capture();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mGPUImageView.setFilter(new GPUImageFilter());
				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpCom));

				// A lookup filter maps each colour through the amatorka table image to give the
				// watercolour tint.
				GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
				amatorka.setBitmap(BitmapFactory.decodeResource(
						getApplicationContext().getResources(),
						R.drawable.amatorka));
				switchFilterTo2(amatorka);

				try {
					bmpCom = mGPUImageView.capture();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			mGPUImageView.setFilter(new GPUImageFilter());
			mGPUImageView.setImage(mGPUImageView.getGPUImage()
					.getBitmapWithFilterApplied(bmpCom));

			// Raises the shared field to at least 1.0, so a slider near zero still sharpens a
			// little and later effects see the raised value.
			if (sharpfloat < 1.0f) {
				sharpfloat = 1.0f;
			}
			// This sets the filter on the view directly, so mFilter is not updated.
			// onPostExecute's capture() renders through this sharpen filter.
			mGPUImageView.setFilter(new GPUImageSharpenFilter(sharpfloat));

			// Only local copies are recycled here, while the shared bmpD, bmpA and colorBitmap
			// stay intact for the next run.
			bmpCom.recycle();
			bmp.recycle();
			bmpD1.recycle();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {

				imageviewUniversalDraw.setImageDrawable(null);

				// capture() runs the pending sharpen pass, and overlayEffect then lays texture n
				// over the result. Any failure is only printed, and the dialog is still dismissed
				// below.
				imageviewUniversalDraw.setImageBitmap(overlayEffect(
						mGPUImageView.capture(), n, true));

			} catch (Exception e) {
				e.printStackTrace();

			}

			pd2.dismiss();
		}
	}

	/**
	 * The second constructor argument is stored in soft: the soft branches below blur at 200 and
	 * leave out the final sharpen.
	 */
	class Smooth_Effect_Async extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd2;
		boolean color, soft;

		public Smooth_Effect_Async(boolean b, boolean c) {
			this.color = b;
			this.soft = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd2 = new ProgressDialog(MainActivity.this);
			pd2.setMessage("Sketching . . .");
			pd2.setCancelable(false);
			pd2.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Starts from a copy of the inverted grayscale layer, so bmpB itself is never
			// recycled.
			Bitmap bmpB1 = bmpB.copy(Bitmap.Config.ARGB_8888, true);
			mGPUImageView.setFilter(new GPUImageFilter());
			mGPUImageView.setImage(mGPUImageView.getGPUImage()
					.getBitmapWithFilterApplied(bmpB1));

			try {
				Bitmap bmpSofta, bmpSoftb, bmpSoftc;
				// If mFilter is already a GPUImageSharpenFilter, switchFilterTo2 keeps the old
				// filter and does not touch the view. This pass then renders through the plain
				// filter set just above.
				switchFilterTo2(new GPUImageSharpenFilter(0.0f));
				bmpSofta = mGPUImageView.capture();

				mGPUImageView.setFilter(new GPUImageFilter());
				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpSofta));
				switchFilterTo2(new GPUImageGaussianBlurFilter());

				// Raises the blur to at least 50. For example, with mulFlag 5 and progress 40,
				// gaussfloat is 200 and is used unchanged.
				if (gaussfloat < 50) {
					gaussfloat = 50;
				}
				// The soft branches ignore the slider and use a fixed blur of 200.
				if (soft) {
					mFilterAdjuster.adjust(200);
				} else {
					mFilterAdjuster.adjust((int) gaussfloat);
				}

				bmpSoftb = mGPUImageView.capture();

				// The blurred inverted layer is the dodge image and the colour or gray layer is
				// the mask, the same roles that TextureEffect_Async uses.
				if (color) {
					bmpSoftc = ColorDodgeBlendPenE(bmpSoftb, colorBitmap);
				} else {
					bmpSoftc = ColorDodgeBlendPenE(bmpSoftb, bmpA);
				}

				mGPUImageView.setFilter(new GPUImageFilter());
				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpSoftc));

				// Sets sharpen on the view directly, as TextureEffect_Async does. In soft mode the
				// plain filter from above stays, so capture() returns the blend unchanged.
				if (!soft) {
					mGPUImageView.setFilter(new GPUImageSharpenFilter(
							sharpfloat));
				}

				bmpSofta.recycle();
				bmpSoftb.recycle();
				bmpSoftc.recycle();
				bmpB1.recycle();

			} catch (Exception e) {
				e.printStackTrace();
				// Failures are only logged. The view then keeps whatever image and filter it had,
				// and onPostExecute captures that.
				Log.e("", "SMOOTH CHATCH  " + e);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {

				imageviewUniversalDraw.setImageDrawable(null);
				// The capture renders the image and filter doInBackground left on the view.
				imageviewUniversalDraw.setImageBitmap(mGPUImageView.capture());

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			pd2.dismiss();

		}
	}

	class HardEffect_Async extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd2;
		boolean color;

		public HardEffect_Async(boolean b) {
			this.color = b;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd2 = new ProgressDialog(MainActivity.this);
			pd2.setMessage("Sketching . . .");
			pd2.setCancelable(false);
			pd2.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				Bitmap bmpC, bmpCom;
				// Copies both the gray and the colour layers, even though only one is blended, and
				// both copies are recycled below.
				Bitmap bmpA1 = bmpA.copy(Bitmap.Config.ARGB_8888, true);

				Bitmap bmpa1 = colorBitmap.copy(Bitmap.Config.ARGB_8888, true);

				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpA1));

				// An exposure of -2 darkens the gray copy before it is blurred.
				switchFilterTo2(new GPUImageExposureFilter(-2.0f));
				bmpC = mGPUImageView.capture();

				mGPUImageView.setFilter(new GPUImageFilter());
				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpC));

				switchFilterTo2(new GPUImageGaussianBlurFilter());
				// The cast applies before the division, so gaussfloat 90 (hard pencil, mulFlag 1,
				// progress 90) gives 90 / 5 = 18.
				mFilterAdjuster.adjust((int) gaussfloat / 5);

				bmpC = mGPUImageView.capture();

				// Uses the darkened, blurred layer as the dodge image and the original gray or
				// colour copy as the mask.
				if (color) {

					bmpCom = ColorDodgeBlendPenE(bmpC, bmpa1);

				} else {

					bmpCom = ColorDodgeBlendPenE(bmpC, bmpA1);
				}

				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpCom));

				// This effect uses a sharpen floor of 10, much stronger than the floor of 1 in
				// TextureEffect_Async.
				if (sharpfloat < 10) {
					sharpfloat = 10;
				}

				// Unlike the texture and smooth tasks, this goes through switchFilterTo2, so
				// mFilter becomes a sharpen filter. If mFilter was already one, the new strength
				// is discarded and the view keeps its current filter. For example, divFlag 3 and
				// progress 50 give 16, which is above the floor of 10.
				switchFilterTo2(new GPUImageSharpenFilter(sharpfloat));

				bmpCom.recycle();
				bmpC.recycle();
				bmpA1.recycle();
				bmpa1.recycle();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {

				imageviewUniversalDraw.setImageDrawable(null);
				imageviewUniversalDraw.setImageBitmap(mGPUImageView.capture());

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			pd2.dismiss();

		}
	}

	class OilPaintEffect_Async extends AsyncTask<Void, Void, Void> {

		/**
		 * Stays null if doInBackground fails, so onPostExecute then clears the displayed image.
		 */
		Bitmap oilBitmap = null;
		ProgressDialog pd2;
		boolean color;

		public OilPaintEffect_Async(boolean b) {
			this.color = b;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd2 = new ProgressDialog(MainActivity.this);
			pd2.setMessage("Sketching . . .");
			pd2.setCancelable(false);
			pd2.show();
		}

		/**
		 * Reads neither gaussfloat nor sharpfloat, so the seek bar reruns for buttonFlag 6 and 16
		 * produce the same image each time.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			try {
				Bitmap bmpBa = bmpB.copy(Bitmap.Config.ARGB_8888, true);
				Bitmap bmpaa = colorBitmap.copy(Bitmap.Config.ARGB_8888, true);
				Bitmap bmpAa = bmpA.copy(Bitmap.Config.ARGB_8888, true);

				if (color) {

					// Rounds each channel of the colour or gray layer to a multiple of the
					// inverted gray value at that pixel, which gives flat, banded areas.
					oilBitmap = colorDodgeBlendBitmapPreE(bmpBa, bmpaa);

				} else {
					oilBitmap = colorDodgeBlendBitmapPreE(bmpBa, bmpAa);
				}

				bmpBa.recycle();
				bmpAa.recycle();
				bmpaa.recycle();

			} catch (Exception e) {
				Log.e("", "OIL CATCH  " + e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			imageviewUniversalDraw.setImageDrawable(null);
			imageviewUniversalDraw.setImageBitmap(oilBitmap);

			pd2.dismiss();
		}
	}

	/**
	 * Requires the layer to have at least as many pixels as the source, or the blend buffer runs
	 * out. Both come from captures at fittedSize, so they match.
	 */
	private Bitmap ColorDodgeBlendPenE(Bitmap source, Bitmap layer) {
		// The mutable copy of the source receives the output and is returned. The blend copy is
		// recycled before returning.
		Bitmap base = source.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap blend = layer.copy(Bitmap.Config.ARGB_8888, false);
		IntBuffer buffBase = IntBuffer.allocate(base.getWidth()
				* base.getHeight());
		base.copyPixelsToBuffer(buffBase);
		buffBase.rewind();
		IntBuffer buffBlend = IntBuffer.allocate(blend.getWidth()
				* blend.getHeight());
		blend.copyPixelsToBuffer(buffBlend);
		buffBlend.rewind();
		IntBuffer buffOut = IntBuffer.allocate(base.getWidth()
				* base.getHeight());
		buffOut.rewind();
		// Walks both buffers in step, one pixel at a time. Each channel of the blend pixel is
		// paired with the same channel of the base pixel.
		while (buffOut.position() < buffOut.limit()) {
			int filterInt = buffBlend.get();
			int srcInt = buffBase.get();
			int redValueFilter = Color.red(filterInt);
			int greenValueFilter = Color.green(filterInt);
			int blueValueFilter = Color.blue(filterInt);
			int redValueSrc = Color.red(srcInt);
			int greenValueSrc = Color.green(srcInt);
			int blueValueSrc = Color.blue(srcInt);
			int redValueFinal = colordodgePenE(redValueFilter, redValueSrc);
			int greenValueFinal = colordodgePenE(greenValueFilter,
					greenValueSrc);
			int blueValueFinal = colordodgePenE(blueValueFilter, blueValueSrc);
			// Alpha is always written as 255, so any transparency in either input is lost.
			int pixel = Color.argb(255, redValueFinal, greenValueFinal,
					blueValueFinal);
			buffOut.put(pixel);
		}
		buffOut.rewind();
		base.copyPixelsFromBuffer(buffOut);
		blend.recycle();
		return base;
	}

	/*
	 * OIL BITMAP
	 */
	private Bitmap colorDodgeBlendBitmapPreE(final Bitmap source,
			final Bitmap layer) {

		final Bitmap base = source.copy(Bitmap.Config.ARGB_8888, true);
		final Bitmap blend = layer.copy(Bitmap.Config.ARGB_8888, false);

		IntBuffer buffBase = IntBuffer.allocate(base.getWidth()
				* base.getHeight());
		base.copyPixelsToBuffer(buffBase);
		buffBase.rewind();

		IntBuffer buffBlend = IntBuffer.allocate(blend.getWidth()
				* blend.getHeight());
		blend.copyPixelsToBuffer(buffBlend);
		buffBlend.rewind();

		IntBuffer buffOut = IntBuffer.allocate(base.getWidth()
				* base.getHeight());
		buffOut.rewind();

		while (buffOut.position() < buffOut.limit()) {

			int filterInt = buffBlend.get();
			int srcInt = buffBase.get();

			int redValueFilter = Color.red(filterInt);
			int greenValueFilter = Color.green(filterInt);
			int blueValueFilter = Color.blue(filterInt);

			int redValueSrc = Color.red(srcInt);
			int greenValueSrc = Color.green(srcInt);
			int blueValueSrc = Color.blue(srcInt);

			int redValueFinal = colordodgePreE(redValueFilter, redValueSrc);
			int greenValueFinal = colordodgePreE(greenValueFilter,
					greenValueSrc);
			int blueValueFinal = colordodgePreE(blueValueFilter, blueValueSrc);

			int pixel = Color.argb(255, redValueFinal, greenValueFinal,
					blueValueFinal);

			buffOut.put(pixel);
		}

		buffOut.rewind();

		base.copyPixelsFromBuffer(buffOut);
		blend.recycle();

		return base;
	}

	/**
	 * Has the same structure as ColorDodgeBlendPenE but mixes with colordodgeBBE, which the
	 * blackboard task uses.
	 */
	private Bitmap ColorDodgeBlendBBE(Bitmap source, Bitmap layer) {
		Bitmap base = source.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap blend = layer.copy(Bitmap.Config.ARGB_8888, false);

		IntBuffer buffBase = IntBuffer.allocate(base.getWidth()
				* base.getHeight());
		base.copyPixelsToBuffer(buffBase);
		buffBase.rewind();

		IntBuffer buffBlend = IntBuffer.allocate(blend.getWidth()
				* blend.getHeight());
		blend.copyPixelsToBuffer(buffBlend);
		buffBlend.rewind();

		IntBuffer buffOut = IntBuffer.allocate(base.getWidth()
				* base.getHeight());
		buffOut.rewind();

		while (buffOut.position() < buffOut.limit()) {

			int filterInt = buffBlend.get();
			int srcInt = buffBase.get();

			int redValueFilter = Color.red(filterInt);
			int greenValueFilter = Color.green(filterInt);
			int blueValueFilter = Color.blue(filterInt);

			int redValueSrc = Color.red(srcInt);
			int greenValueSrc = Color.green(srcInt);
			int blueValueSrc = Color.blue(srcInt);

			int redValueFinal = colordodgeBBE(redValueFilter, redValueSrc);
			int greenValueFinal = colordodgeBBE(greenValueFilter,
					greenValueSrc);
			int blueValueFinal = colordodgeBBE(blueValueFilter, blueValueSrc);

			int pixel = Color.argb(255, redValueFinal, greenValueFinal,
					blueValueFinal);

			buffOut.put(pixel);
		}

		buffOut.rewind();

		base.copyPixelsFromBuffer(buffOut);
		blend.recycle();

		return base;
	}

	/**
	 * Every button is first reset to its normal image, and only the clicked one is then given its
	 * highlighted image. Each case sets mulFlag and divFlag before calling setProgress because
	 * setProgress calls onProgressChanged when the value changes, and that callback uses the new
	 * factors.
	 */
	public void onButtonClick(View v) {
		// The bars are hidden with an animation unless the previous effect left animFlag at 1, in
		// which case they are already hidden.
		if (animFlag != 1) {
			upperSeekbarLinearLayout.setVisibility(View.INVISIBLE);
			upperSeekbarLinearLayout.startAnimation(bDown);
			lowerSeekbarLinearLayout.setVisibility(View.INVISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bDown);
		}

		findViewById(R.id.b1).setBackgroundResource(R.drawable.pencil_sketch);
		findViewById(R.id.b3).setBackgroundResource(R.drawable.soft_pencil);
		findViewById(R.id.bfine_pencil).setBackgroundResource(
				R.drawable.fine_pencil);
		findViewById(R.id.bpencilSpecia).setBackgroundResource(
				R.drawable.sepia_pencil);
		findViewById(R.id.bpencilzig_zag).setBackgroundResource(
				R.drawable.jikjack_pencil);
		findViewById(R.id.bPencil_Hard).setBackgroundResource(
				R.drawable.hard_pencil);
		findViewById(R.id.bPencilBlackBoard).setBackgroundResource(
				R.drawable.blackboard_sketch);
		findViewById(R.id.bPencilOilPaint).setBackgroundResource(
				R.drawable.oil_bw_paint);
		findViewById(R.id.bpencilCrayonVertical).setBackgroundResource(
				R.drawable.sample_sketch);
		findViewById(R.id.bpencilMoneyOld).setBackgroundResource(
				R.drawable.old_bw_pencil);
		findViewById(R.id.bpencilDotted).setBackgroundResource(
				R.drawable.crayon_sketch);

		findViewById(R.id.bColorPencilDefault).setBackgroundResource(
				R.drawable.color_sketch);
		findViewById(R.id.bColorSketchSharp).setBackgroundResource(
				R.drawable.sketch_2);
		findViewById(R.id.bColorHard).setBackgroundResource(R.drawable.hard);
		findViewById(R.id.bColorSketchSmooth).setBackgroundResource(
				R.drawable.smooth);
		findViewById(R.id.bColorOilPaint).setBackgroundResource(
				R.drawable.oil_paint);
		findViewById(R.id.bColorBoard).setBackgroundResource(
				R.drawable.blackboard);
		findViewById(R.id.bColorWaterAzulado).setBackgroundResource(
				R.drawable.effect_1);
		findViewById(R.id.bColorWaterRojizo).setBackgroundResource(
				R.drawable.effect_2);
		findViewById(R.id.bColorWaterAcroIRIS).setBackgroundResource(
				R.drawable.effect_3);
		findViewById(R.id.bColorSketchDotted).setBackgroundResource(
				R.drawable.dotted);
		findViewById(R.id.bColorCrayonVertical).setBackgroundResource(
				R.drawable.wax);
		findViewById(R.id.bColorSpecia).setBackgroundResource(
				R.drawable.sepia);
		findViewById(R.id.bColorCrayonCross).setBackgroundResource(
				R.drawable.jicjack);

		switch (v.getId()) {

		case R.id.bPencilBlackBoard:
			findViewById(R.id.bPencilBlackBoard).setBackgroundResource(
					R.drawable.blackboard_sketchhover);
			animFlag = 1;
			// buttonFlag 100 matches no case in the seek bar handlers, so the slider values set
			// here never rerun Board_Async.
			buttonFlag = 100;
			mulFlag = 3;
			divFlag = 1;
			seekbarUpper.setProgress(100);
			seekbarLower.setProgress(100);
			new Board_Async(false).execute();
			break;
		case R.id.bPencilOilPaint:

			findViewById(R.id.bPencilOilPaint).setBackgroundResource(
					R.drawable.oil_paint_bw_hover);
			animFlag = 0;
			buttonFlag = 6;
			mulFlag = 2;
			divFlag = 1;
			// The lower bar is set to 80, but OilPaintEffect_Async reads no slider value.
			seekbarLower.setProgress(80);
			lowerseekImageView.setImageResource(R.drawable.colordodge);
			new OilPaintEffect_Async(false).execute();
			break;

		case R.id.b1:
			divFlag = 10;
			mulFlag = 5;
			animFlag = 0;
			buttonFlag = 2;
			// With mulFlag 5 and divFlag 10, progress 40 gives gaussfloat 200, and progress 30
			// gives sharpfloat 30 / 10 = 3.
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);

			upperSeekbarLinearLayout.setVisibility(View.VISIBLE);
			upperSeekbarLinearLayout.startAnimation(bUp);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			upperseekImageView.setImageResource(R.drawable.blur);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new Smooth_Effect_Async(false, false).execute();

			break;

		case R.id.b3:
			findViewById(R.id.b3).setBackgroundResource(
					R.drawable.soft_pencilhover);
			animFlag = 1;
			// Soft mode ignores the sliders. This value reaches later effects only through their
			// floors, such as TextureEffect_Async raising it to 1.
			sharpfloat = 0;
			buttonFlag = 100;
			new Smooth_Effect_Async(false, true).execute();
			break;

		case R.id.bPencil_Hard:

			findViewById(R.id.bPencil_Hard).setBackgroundResource(
					R.drawable.hard_pencilhover);
			divFlag = 3;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 4;
			// mulFlag 1 and divFlag 3 give a blur of 90, which HardEffect_Async divides to 18, and
			// a sharpen of 50 / 3 = 16.
			seekbarUpper.setProgress(90);
			seekbarLower.setProgress(50);
			upperseekImageView.setImageResource(R.drawable.blur);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			upperseekImageView.setImageResource(R.drawable.blur);
			lowerseekImageView.setImageResource(R.drawable.sharpness);
			upperSeekbarLinearLayout.setVisibility(View.VISIBLE);
			upperSeekbarLinearLayout.startAnimation(bUp);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			new HardEffect_Async(false).execute();

			break;

		case R.id.bfine_pencil:
			findViewById(R.id.bfine_pencil).setBackgroundResource(
					R.drawable.fine_pencilhover);
			divFlag = 10;
			mulFlag = 2;
			animFlag = 0;
			buttonFlag = 0;
			// The index is stored as well as passed, so a slider release (buttonFlag 0) reruns
			// with the same texture.
			pencilBWInt = 0;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(0, false, false).execute();
			break;

		case R.id.bpencilMoneyOld:
			findViewById(R.id.bpencilMoneyOld).setBackgroundResource(
					R.drawable.old_bw_pencilhover);
			divFlag = 10;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 0;
			pencilBWInt = 5;
			seekbarUpper.setProgress(50 - 10);
			// A lower start of 20 gives sharpfloat 20 / 10 = 2 for this texture, compared with 3
			// for the buttons that start at 30.
			seekbarLower.setProgress(30 - 10);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(5, false, false).execute();
			break;

		case R.id.bpencilSpecia:
			findViewById(R.id.bpencilSpecia).setBackgroundResource(
					R.drawable.sepia_pencilhover);
			divFlag = 10;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 0;
			pencilBWInt = 2;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(2, false, false).execute();

			break;

		case R.id.bpencilDotted:
			findViewById(R.id.bpencilDotted).setBackgroundResource(
					R.drawable.crayon_sketchover);
			divFlag = 10;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 0;
			pencilBWInt = 6;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(30 - 10);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(6, false, false).execute();

			break;
		case R.id.bpencilzig_zag:
			findViewById(R.id.bpencilzig_zag).setBackgroundResource(
					R.drawable.jikjack_pencilhover);
			divFlag = 10;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 0;
			pencilBWInt = 1;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(1, false, false).execute();

			break;

		case R.id.bpencilCrayonVertical:
			findViewById(R.id.bpencilCrayonVertical).setBackgroundResource(
					R.drawable.sample_sketchover);
			divFlag = 10;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 0;
			pencilBWInt = 4;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(30 - 10);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(4, false, false).execute();

			break;

		case R.id.bColorPencilDefault:
			findViewById(R.id.bColorPencilDefault).setBackgroundResource(
					R.drawable.color_sketchover);
			divFlag = 10;
			mulFlag = 2;
			animFlag = 0;
			buttonFlag = 10;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			// colorint does the same job for the colour textures, keeping the texture index for
			// buttonFlag 10 and 20 reruns.
			colorint = 0;

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(0, true, false).execute();

			break;

		case R.id.bColorCrayonCross:
			findViewById(R.id.bColorCrayonCross).setBackgroundResource(
					R.drawable.jicjackhover);
			divFlag = 10;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 10;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			colorint = 1;
			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(1, true, false).execute();
			break;

		case R.id.bColorSketchDotted:

			findViewById(R.id.bColorSketchDotted).setBackgroundResource(
					R.drawable.dottedhover);
			// A divisor of 20 turns progress 30 into 30 / 20 = 1 (integer division), so this
			// texture starts with a light sharpen.
			divFlag = 20;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 10;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			colorint = 6;
			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(6, true, false).execute();
			break;
		case R.id.bColorCrayonVertical:
			findViewById(R.id.bColorCrayonVertical).setBackgroundResource(
					R.drawable.waxhover);
			// A divisor of 5 turns progress 30 into 6, a stronger sharpen than the default colour
			// texture's 3.
			divFlag = 5;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 10;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			colorint = 4;
			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(4, true, false).execute();

			break;

		case R.id.bColorSpecia:
			findViewById(R.id.bColorSpecia).setBackgroundResource(
					R.drawable.sepiahover);
			// A divisor of 25 turns progress 30 into 1.
			divFlag = 25;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 10;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			colorint = 2;
			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);
			lowerseekImageView.setImageResource(R.drawable.sharpness);
			new TextureEffect_Async(2, true, false).execute();

			break;

		case R.id.bColorSketchSharp:
			findViewById(R.id.bColorSketchSharp).setBackgroundResource(
					R.drawable.sketch_2hover);
			divFlag = 10;
			mulFlag = 5;
			animFlag = 0;
			buttonFlag = 12;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);

			upperSeekbarLinearLayout.setVisibility(View.VISIBLE);
			upperSeekbarLinearLayout.startAnimation(bUp);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			upperseekImageView.setImageResource(R.drawable.blur);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new Smooth_Effect_Async(true, false).execute();

			break;

		case R.id.bColorSketchSmooth:
			findViewById(R.id.bColorSketchSmooth).setBackgroundResource(
					R.drawable.smoothover);
			// Sets no slider values. Soft mode reads none, and a rerun under buttonFlag 12 would
			// use the non-soft path.
			animFlag = 1;
			buttonFlag = 12;
			new Smooth_Effect_Async(true, true).execute();
			break;

		case R.id.bColorHard:

			findViewById(R.id.bColorHard).setBackgroundResource(
					R.drawable.hardhover);
			divFlag = 3;
			mulFlag = 1;
			animFlag = 0;
			buttonFlag = 14;
			// With mulFlag 1 and divFlag 3, the blur is 70 / 5 = 14 and the sharpen is 60 / 3 =
			// 20.
			seekbarUpper.setProgress(70);
			seekbarLower.setProgress(60);

			upperSeekbarLinearLayout.setVisibility(View.VISIBLE);
			upperSeekbarLinearLayout.startAnimation(bUp);

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			upperseekImageView.setImageResource(R.drawable.blur);
			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new HardEffect_Async(true).execute();

			break;

		case R.id.bColorOilPaint:
			findViewById(R.id.bColorOilPaint).setBackgroundResource(
					R.drawable.oil_painthover);
			animFlag = 0;
			buttonFlag = 16;
			mulFlag = 2;
			divFlag = 1;
			seekbarLower.setProgress(80);
			lowerseekImageView.setImageResource(R.drawable.colordodge);
			new OilPaintEffect_Async(true).execute();
			break;

		case R.id.bColorBoard:
			// Unlike the black-and-white blackboard, this leaves animFlag at 2, so the next click
			// hides the bars with an animation.
			animFlag = 2;
			findViewById(R.id.bColorBoard).setBackgroundResource(
					R.drawable.blackboardhover);
			buttonFlag = 100;
			mulFlag = 3;
			divFlag = 1;
			seekbarUpper.setProgress(100);
			seekbarLower.setProgress(100);
			new Board_Async(true).execute();
			break;

		case R.id.bColorWaterAzulado:
			findViewById(R.id.bColorWaterAzulado).setBackgroundResource(
					R.drawable.effect_1hover);
			divFlag = 10;
			mulFlag = 2;
			animFlag = 0;
			buttonFlag = 20;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			colorint = 7;

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			// The third argument switches on the pixelation and lookup passes. Indices 7 to 9
			// select the last three textures.
			new TextureEffect_Async(7, true, true).execute();

			break;

		case R.id.bColorWaterRojizo:
			findViewById(R.id.bColorWaterRojizo).setBackgroundResource(
					R.drawable.effect_2hover);

			divFlag = 10;
			mulFlag = 2;
			animFlag = 0;
			buttonFlag = 20;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			colorint = 8;

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(8, true, true).execute();

			break;

		case R.id.bColorWaterAcroIRIS:
			findViewById(R.id.bColorWaterAcroIRIS).setBackgroundResource(
					R.drawable.effect_3hover);

			divFlag = 10;
			mulFlag = 2;
			animFlag = 0;
			buttonFlag = 20;
			seekbarUpper.setProgress(50 - 10);
			seekbarLower.setProgress(40 - 10);
			colorint = 9;

			lowerSeekbarLinearLayout.setVisibility(View.VISIBLE);
			lowerSeekbarLinearLayout.startAnimation(bUp);

			lowerseekImageView.setImageResource(R.drawable.sharpness);

			new TextureEffect_Async(9, true, true).execute();

			break;

		// Ids that match no case only reset the button images and hide the bars.
		default:
			break;
		}

	}

	/**
	 * Fits the bitmap into the CropImage.crWidth x crHeight box while keeping its aspect ratio.
	 * Scaling follows the axis with the smaller ratio. Example: a 1000x500 box with a 400x400
	 * bitmap has height ratio 1.25 < width ratio 2.5, so the ratio is 1.25 and the result is
	 * 500x500.
	 */
	private Point scalingGpuImageView(Bitmap toScaleBitmap) {

		// The box comes from CropImage's static size fields.
		int boxHeight = CropImage.crHeight;
		int boxWidth = CropImage.crWidth;

		int Bheight, Bwidth;
		Bheight = toScaleBitmap.getHeight();
		Bwidth = toScaleBitmap.getWidth();

		Log.e("imageview|bGen.bitmap", "" + boxHeight + "," + boxWidth + "|"
				+ Bheight + "," + Bwidth);

		// Picking the smaller ratio makes the fitted image fill one side of the box and stay
		// within it on the other side. The (int) casts round the scaled side down.
		if ((float) boxWidth / Bwidth > (float) boxHeight / Bheight) {
			float ratio = (float) boxHeight / Bheight;
			Bwidth = (int) (Bwidth * ratio);
			Bheight = boxHeight;
			Log.e("", "h ratio  " + ratio);
			Log.e("", "h height  " + Bheight);
			Log.e("", "h width   " + Bwidth);

		} else {
			float ratio = (float) boxWidth / Bwidth;
			Bheight = (int) (Bheight * ratio);
			Bwidth = boxWidth;
			Log.e("", "else w ratio  " + ratio);
			Log.e("", "else w height  " + Bheight);
			Log.e("", "else w width   " + Bwidth);
		}

		return new Point(Bwidth, Bheight);
	}

	/**
	 * Scales a copy of CropImage.bGen to the fitted size and stores that size in fittedSize. It
	 * keeps a separate copy in colorBitmap as the colour source for later effects. The preview
	 * update is posted to the UI thread because this runs inside doInBackground.
	 */
	private Bitmap startSetupMethod() {

		mGPUImageView.setFilter(new GPUImageFilter());
		// Copies the input so the scaling and later recycling never touch CropImage.bGen.
		Bitmap bmp = CropImage.bGen.copy(Bitmap.Config.ARGB_8888, true);

		fittedSize = scalingGpuImageView(bmp);

		final Bitmap scaledBmp = Bitmap
				.createScaledBitmap(bmp, fittedSize.x, fittedSize.y, true);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imageviewUniversalDraw.setImageDrawable(null);
				imageviewUniversalDraw.setImageBitmap(scaledBmp);

			}
		});
		// A separate copy, so effects that use colorBitmap as a layer do not share an object with
		// the bitmap shown in the preview.
		colorBitmap = scaledBmp.copy(Bitmap.Config.ARGB_8888, true);
		return scaledBmp;

	}

	static Bitmap colorBitmap;
	/**
	 * bmpA holds the grayscale layer, bmpB its inversion and bmpD the blurred base, all at
	 * fittedSize. Tasks copy these before changing them, so they last for the life of the
	 * activity.
	 */
	Bitmap bmpA, bmpB, bmpC, bmpD;

	/**
	 * Fixes the GPU view to fittedSize, so every later capture() produces bitmaps of that size.
	 * The blend loops depend on all layers sharing these dimensions. This must run after
	 * startSetupMethod has set fittedSize.
	 */
	private Bitmap adjIniDimen(Bitmap bmpe) {
		mGPUImageView.setFilter(new GPUImageFilter());
		// Sets the GPUImageView's mForceSize field directly.
		mGPUImageView.mForceSize = new GPUImageView.Size(fittedSize.x, fittedSize.y);
		mGPUImageView.setImage(mGPUImageView.getGPUImage()
				.getBitmapWithFilterApplied(bmpe));
		return bmpe;
	}

	/**
	 * Stores one grayscale capture in the bmpA field and returns a second capture, so the next
	 * stage gets its own bitmap to work on.
	 */
	private Bitmap bmpA(Bitmap bmpee) throws InterruptedException {

		mGPUImageView.setFilter(new GPUImageFilter());
		mGPUImageView.setImage(mGPUImageView.getGPUImage()
				.getBitmapWithFilterApplied(bmpee));
		switchFilterTo2(new GPUImageGrayscaleFilter());
		bmpA = mGPUImageView.capture();

		return mGPUImageView.capture();

	}

	/**
	 * Works the same way as bmpA: it stores the inverted capture in the bmpB field and returns
	 * another for the exposure stage.
	 */
	private Bitmap bmpB(Bitmap bmpBB) throws InterruptedException {

		mGPUImageView.setFilter(new GPUImageFilter());
		mGPUImageView.setImage(mGPUImageView.getGPUImage()
				.getBitmapWithFilterApplied(bmpBB));

		switchFilterTo2(new GPUImageColorInvertFilter());

		bmpB = mGPUImageView.capture();

		return mGPUImageView.capture();
	}

	/**
	 * Only the exposure result is returned, and no field keeps it.
	 */
	private Bitmap bmpC(Bitmap bmpCC) throws InterruptedException {

		mGPUImageView.setFilter(new GPUImageFilter());
		mGPUImageView.setImage(mGPUImageView.getGPUImage()
				.getBitmapWithFilterApplied(bmpCC));

		switchFilterTo2(new GPUImageExposureFilter(-400.0f));
		return mGPUImageView.capture();
	}

	private Bitmap bmpD(Bitmap bmpDD) throws InterruptedException {

		mGPUImageView.setFilter(new GPUImageFilter());
		mGPUImageView.setImage(mGPUImageView.getGPUImage()
				.getBitmapWithFilterApplied(bmpDD));

		switchFilterTo2(new GPUImageGaussianBlurFilter());
		// A fixed blur of 100 gives the base layer bmpD, which the pencil effects in
		// TextureEffect_Async dodge against.
		mFilterAdjuster.adjust(100);
		return mGPUImageView.capture();
	}

	/**
	 * Replaces mFilter and rebuilds the adjuster only when mFilter is null or the new filter's
	 * class differs. Unlike switchFilterTo2, it never installs the filter on the view.
	 */
	private void switchFilterTo(final GPUImageFilter filter) {
		if (mFilter == null
				|| (filter != null && !mFilter.getClass().equals(
						filter.getClass()))) {
			mFilter = filter;
			mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
		}
	}

	/**
	 * Does the same as switchFilterTo and also sets the filter on the view. With the same class it
	 * changes nothing, so the new instance and its constructor settings are dropped, and the
	 * earlier setFilter calls that reset to a plain filter do not change mFilter.
	 */
	private void switchFilterTo2(final GPUImageFilter filter) {
		if (mFilter == null
				|| (filter != null && !mFilter.getClass().equals(
						filter.getClass()))) {
			mFilter = filter;
			mGPUImageView.setFilter(mFilter);
			mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
		}
	}

	/**
	 * in2 chooses the branch. Below 128 it returns 2*in1*in2 >> 8, for example 200 and 100 give
	 * 40000 >> 8 = 156. Otherwise it returns 255 minus 2*(255-in1)*(255-in2) >> 8, with XOR 255
	 * doing the subtraction, for example 100 and 200 give 255 - 66 = 189.
	 */
	private int colordodgeBBE(int in1, int in2) {
		return (in2 < 128) ? (in1 * 2) * in2 >> 8
				: 255 ^ (((in1 ^ 255) * 2) * (in2 ^ 255) >> 8);

	}

	// Rounds in1 to the nearest multiple of in2, kept within 0..255
	private int colordodgePreE(int in1, int in2) {
		// When in2 is 0, mod stays 1 and the comparison 1 < 0 fails, so the result is in1 - 1
		// limited to 0..255. For example 0 gives 0. For in1 = 100 and in2 = 30, mod is 10 and 10 <
		// 15, so the result is 90.
		int mod = 1;
		if (in2 != 0)
			mod = in1 % in2;
		return clamp(in1 + (mod < (in2 / 2) ? -mod : in2 - mod));
	}

	/**
	 * An image value of 255 returns 255 straight away, which avoids dividing by zero. Otherwise
	 * the result is mask * 256 / (255 - image), capped at 255.
	 */
	private int colordodgePenE(int in1, int in2) {
		float image = in2;
		float mask = in1;
		return (int) ((image == 255) ? image : Math.min(255,
				((long) mask << 8) / (255 - image)));
	}

	/**
	 * Writes a JPEG named from the current time into the PencilSketch folder. It sets fullf, which
	 * the share path then reads. If writing fails, fullf is null and nothing is shared.
	 */
	private void saveBitmap(Bitmap bmp) {

		try {

			File f = new File(Environment.getExternalStorageDirectory()
					+ "/PencilSketch");
			f.mkdirs();

			// The name has a resolution of one second, so two saves in the same second write the
			// same path and the second replaces the first.
			CharSequence s = DateFormat.format("MM-dd-yy HH-mm-ss",
					new Date().getTime());

			fileName = s.toString() + ".jpeg";

			fullf = f + "/" + fileName;
			FileOutputStream fos = new FileOutputStream(fullf);
			// Saved as a JPEG at quality 100.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

			Toast.makeText(getApplicationContext(),
					"Sketch Saved in PencilSketch Folder", 100).show();

			File imageFile = new File(fullf);

			// Scanning adds the file to the media store so gallery apps can list it.
			MediaScannerConnection.scanFile(MainActivity.this,
					new String[] { imageFile.getPath() },
					new String[] { "image/jpeg" }, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			// A null path tells the share branch of onClick to stop before building an intent.
			fullf = null;
		}

	}

	/**
	 * fullf holds the absolute path of the last successful save and is null after a failed one.
	 */
	String fileName, fullf;

	/**
	 * Draws the view as it is currently laid out. RGB_565 has no alpha channel, and a view with
	 * zero width or height makes createBitmap throw.
	 */
	@SuppressWarnings("deprecation")
	private static Bitmap loadBitmapFromView(View v) {

		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}

	@Override
	public void onClick(View view) {

		if (view == backImage) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
			// Calls Activity's onBackPressed directly, so the override below does not run and show
			// the ad a second time.
			super.onBackPressed();

		}

		if (view == saveImageB) {

			new AlertDialog.Builder(this)
					.setTitle("Save")
					.setMessage("do you want to save this image?")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Saves the whole image container view as drawn, not the raw
									// effect bitmap.
									bmpSave = loadBitmapFromView(findViewById(R.id.RelativeImageViews));
									saveBitmap(bmpSave);

									if (mInterstitialAd.isLoaded()) {
										mInterstitialAd.show();
									}

								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();

		}

		if (view == shareImageB) {

			// The share path saves first because it needs fullf to point to a file on disk.
			bmpSave = loadBitmapFromView(findViewById(R.id.RelativeImageViews));
			saveBitmap(bmpSave);
			if (fullf == null)
				return;

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpg");

			// Shares a file Uri to the image just written to external storage.
			Uri uri = Uri.fromFile(new File(fullf));
			share.putExtra(Intent.EXTRA_STREAM, uri);

			share.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			share.putExtra(Intent.EXTRA_SUBJECT, "See This Cool Android App");
			share.putExtra(
					Intent.EXTRA_TEXT,
					"Hi,\n I found this amazing app Pencil Sketch donwnload link\n https://play.google.com/store/apps/details?id=photo.pencil.sketch");

			startActivity(Intent.createChooser(share, "Share Via"));

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {

		// The ad is shown only if it has already loaded. The activity then closes either way.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		super.onBackPressed();
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Must run before setupListeners, which attaches listeners to the views found here.
	 */
	private void setupButtons() {

		mGPUImageView = (GPUImageView) findViewById(R.id.gpuimage2);

		imageviewUniversalDraw = (ImageView) findViewById(R.id.imageviewUniversalPencil);

		seekbarUpper = (SeekBar) findViewById(R.id.seekbarUpper);
		seekbarLower = (SeekBar) findViewById(R.id.seekbarLower);

		upperseekImageView = (ImageView) findViewById(R.id.upperseekbarImageView);
		lowerseekImageView = (ImageView) findViewById(R.id.lowerseekbarImageView);

		backImage = (ImageView) findViewById(R.id.backSketchaPhoto);
		saveImageB = (ImageView) findViewById(R.id.saveB);
		shareImageB = (ImageView) findViewById(R.id.ShareB);
		upperSeekbarLinearLayout = (LinearLayout) findViewById(R.id.LinearLayoutSeekbarUpper);
		lowerSeekbarLinearLayout = (LinearLayout) findViewById(R.id.LinearLayoutSeekbarLower);

		ColorLinearlayout = (LinearLayout) findViewById(R.id.ColorLinearLayout);
		BWLinearlayout = (LinearLayout) findViewById(R.id.BlackLinearLayout);

		toggleButton = (ToggleButton) findViewById(R.id.toggle);
		/*
		 * Animation Effect
		 */
		bUp = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.bottom_up);
		// bUp shows the seek bar rows and bDown hides them.
		bDown = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.bottom_down);

	}

	private void setupListeners() {

		saveImageB.setOnClickListener(this);
		shareImageB.setOnClickListener(this);
		backImage.setOnClickListener(this);

		seekbarUpper
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						// Reruns the current effect only when the user lifts their finger, not on
						// every step of the drag.
						switch (buttonFlag) {

						case 14:
							new HardEffect_Async(true).execute();
							break;

						case 2:
							new Smooth_Effect_Async(false, false).execute();
							break;

						case 4:
							new HardEffect_Async(false).execute();
							break;
						case 6:
							new OilPaintEffect_Async(false).execute();
							break;
						case 12:
							new Smooth_Effect_Async(true, false).execute();
							break;
						case 16:
							new OilPaintEffect_Async(true).execute();
							break;
						case 0:
							new TextureEffect_Async(pencilBWInt, false, false)
									.execute();
							break;

						case 10:
							new TextureEffect_Async(colorint, true, false).execute();
							break;

						case 20:
							new TextureEffect_Async(colorint, true, true).execute();
						default:
							break;
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The product is an int stored as a float. For example mulFlag 5 and
						// progress 40 give 200.
						gaussfloat = mulFlag * progress;
					}
				});

		seekbarLower
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						switch (buttonFlag) {

						case 14:
							new HardEffect_Async(true).execute();
							break;

						case 2:
							new Smooth_Effect_Async(false, false).execute();
							break;

						case 4:
							new HardEffect_Async(false).execute();
							break;
						case 6:
							new OilPaintEffect_Async(false).execute();
							break;
						case 12:
							new Smooth_Effect_Async(true, false).execute();
							break;
						case 16:
							new OilPaintEffect_Async(true).execute();
							break;
						case 0:
							new TextureEffect_Async(pencilBWInt, false, false)
									.execute();

							break;

						case 10:

							new TextureEffect_Async(colorint, true, false).execute();

							break;
						case 20:
							new TextureEffect_Async(colorint, true, true).execute();
						default:
							break;
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Integer division happens before the value is stored, so progress 35 with
						// divFlag 10 gives 3.0 and not 3.5.
						sharpfloat = (progress) / divFlag;
					}

				});

		toggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows the colour buttons and unchecked shows the black-and-white
						// ones. Only the switch back to black-and-white shows an ad.
						if (isChecked) {
							BWLinearlayout.setVisibility(View.GONE);
							ColorLinearlayout.setVisibility(View.VISIBLE);
						}

						else {
							BWLinearlayout.setVisibility(View.VISIBLE);
							ColorLinearlayout.setVisibility(View.GONE);

							if (mInterstitialAd.isLoaded()) {
								mInterstitialAd.show();
							}

						}
					}
				});

	}

	/**
	 * Requires the layer to have at least as many pixels as the base, which overlayEffect ensures
	 * by scaling it to the source size.
	 */
	private Bitmap overlay(Bitmap base, Bitmap layer) {

		int basePixels[] = new int[base.getHeight() * base.getWidth()];
		base.getPixels(basePixels, 0, base.getWidth(), 0, 0, base.getWidth(),
				base.getHeight());

		int layerPixels[] = new int[layer.getHeight() * layer.getWidth()];
		layer.getPixels(layerPixels, 0, layer.getWidth(), 0, 0,
				layer.getWidth(), layer.getHeight());

		int outPixels[] = new int[base.getWidth() * base.getHeight()];
		for (int index = 0; index < base.getHeight() * base.getWidth(); index++) {
			int basePixel = basePixels[index];
			int baseR = (basePixel >> 16) & 0xFF;
			int baseG = (basePixel >> 8) & 0xFF;
			int baseB = basePixel & 0xFF;

			int layerPixel = layerPixels[index];
			int layerA = (layerPixel >> 24) & 0xFF;
			int layerR = (layerPixel >> 16) & 0xFF;
			int layerG = (layerPixel >> 8) & 0xFF;
			int layerB = layerPixel & 0xFF;

			// Fully transparent layer pixels keep the base pixel unchanged, including its alpha.
			if (layerA == 0) {
				outPixels[index] = basePixels[index];
			} else {
				// R
				int rFinal;
				// The base channel chooses the branch. For example, base 100 and layer 200 give
				// 40000 / 255 = 156, and base 200 and layer 100 give 255 - 17050 / 255 = 189.
				if (baseR < 128) {
					rFinal = clamp((2 * layerR * baseR) / 255);
				} else {
					rFinal = clamp(255 - ((2 * (255 - layerR) * (255 - baseR)) / 255));
				}

				// G
				int gFinal;
				if (baseG < 128) {
					gFinal = clamp((2 * layerG * baseG) / 255);
				} else {
					gFinal = clamp(255 - ((2 * (255 - layerG) * (255 - baseG)) / 255));
				}

				// B
				int bFinal;
				if (baseB < 128) {
					bFinal = clamp((2 * layerB * baseB) / 255);
				} else {
					bFinal = clamp(255 - ((2 * (255 - layerB) * (255 - baseB)) / 255));
				}

				// & binds more tightly than |, so each channel is masked into place before the
				// four are combined. The alpha is taken from the layer.
				outPixels[index] = (layerA << 24) & (~0x00FFFFFF)
						| (rFinal << 16) & 0x00FF0000 | (gFinal << 8)
						& 0x0000FF00 | bFinal & 0x000000FF;
			}
		}
		return Bitmap.createBitmap(outPixels, base.getWidth(),
				base.getHeight(), Bitmap.Config.ARGB_8888);
	}

	/**
	 * An effectIndex outside 0..9 throws ArrayIndexOutOfBoundsException when useEffect is true.
	 * When useEffect is false, texture 0 is used.
	 */
	private Bitmap overlayEffect(Bitmap source, int effectIndex,
			boolean useEffect) {
		Bitmap effectBitmap = BitmapFactory.decodeResource(getResources(),
				effect_Pencil_drawable[0]);
		if (useEffect)
			effectBitmap = BitmapFactory.decodeResource(getResources(),
					effect_Pencil_drawable[effectIndex]);
		// The texture is stretched to the source's exact size without filtering, so its aspect
		// ratio is not kept.
		return overlay(source, Bitmap.createScaledBitmap(effectBitmap,
				source.getWidth(), source.getHeight(), false));
	}

	/**
	 * Keeps channel results in 0..255. Values above are set to 255 and values below to 0.
	 */
	int clamp(int value) {
		if (value > 255) {
			value = 255;
		} else if (value < 0) {
			value = 0;
		}
		return value;
	}

	/**
	 * Inverts the gray layer, blurs it at a fixed 100 and mixes it with the gray or colour layer
	 * through colordodgeBBE.
	 */
	class Board_Async extends AsyncTask<Void, Void, Void> {

		Bitmap bmpBB;
		ProgressDialog pd2;

		boolean color;

		public Board_Async(boolean c) {
			this.color = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd2 = new ProgressDialog(MainActivity.this);
			pd2.setMessage("Sketching . . .");
			pd2.setCancelable(false);
			pd2.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				Bitmap bmpAa = bmpA.copy(Bitmap.Config.ARGB_8888, true);

				mGPUImageView.setFilter(new GPUImageFilter());
				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpAa));

				switchFilterTo2(new GPUImageColorInvertFilter());

				Bitmap bmpE = mGPUImageView.capture();

				mGPUImageView.setFilter(new GPUImageFilter());
				mGPUImageView.setImage(mGPUImageView.getGPUImage()
						.getBitmapWithFilterApplied(bmpE));

				// This floor changes the shared field, which later smooth or hard runs read if no
				// slider moves. The blur here uses a fixed 100.
				if (gaussfloat < 100) {
					gaussfloat = 100;
				}

				switchFilterTo2(new GPUImageGaussianBlurFilter());
				mFilterAdjuster.adjust(100);

				Bitmap bmpCb = mGPUImageView.capture();

				if (color) {

					bmpBB = ColorDodgeBlendBBE(bmpCb, colorBitmap);

				} else {
					bmpBB = ColorDodgeBlendBBE(bmpCb, bmpA);
				}

				bmpCb.recycle();

				bmpAa.recycle();

				bmpE.recycle();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			imageviewUniversalDraw.setImageDrawable(null);
			// Shows the blend directly, without a sharpen pass or texture overlay.
			imageviewUniversalDraw.setImageBitmap(bmpBB);

			pd2.dismiss();

		}
	}

}
