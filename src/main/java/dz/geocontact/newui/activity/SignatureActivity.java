/*
 * SignatureView gathers every touch stroke into one Path and marks itself non-empty on the first
 * touch. Ok redraws that Path onto a fresh white bitmap and writes it out as a JPEG. The activity
 * finishes only after the write succeeds; a failed write leaves the pad open with a toast, so the
 * user can press Ok again. Effacer empties the pad, so Ok refuses until the user signs again.
 */
package dz.geocontact.newui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import dz.geocontact.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad. The user signs with a finger; "Ok" writes the drawing as a JPEG to the path
 * given in the pathToFile extra and returns RESULT_OK. Back or up returns RESULT_CANCELED.
 */
public class SignatureActivity extends AppCompatActivity {

	/**
	 * The caller must supply this extra, because saveSignature passes its value straight to
	 * FileOutputStream.
	 */
	public static final String PATH_TO_FILE = "pathToFile";

	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		signatureView = new SignatureView(this);
		setContentView(signatureView);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Signature");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem clear = menu.add("Effacer");
		clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		clear.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				signatureView.clear();
				return true;
			}
		});

		MenuItem ok = menu.add("Ok");
		ok.setIcon(R.drawable.a_1_navigation_accept_dark);
		ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		ok.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				saveSignature();
				return true;
			}
		});
		return true;
	}

	private void saveSignature() {
		// An unsigned pad is refused before any file is opened, so a blank JPEG is never written
		// and the activity stays open.
		if (signatureView.isEmpty()) {
			Toast.makeText(this, "Veuillez signer", Toast.LENGTH_SHORT).show();
			return;
		}
		String path = getIntent().getStringExtra(PATH_TO_FILE);
		Bitmap bitmap = signatureView.getBitmap();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// The quality is 90 on a 0 to 100 scale, and compress writes the encoded bytes into
			// the open stream.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			// The result is set and the activity finished only after compress and flush return
			// without an exception; an IOException skips both lines, and the finally block still
			// closes the stream.
			setResult(RESULT_OK);
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Impossible d'enregistrer la signature", Toast.LENGTH_LONG).show();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow goes through back, so it cancels just as the back key does.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Draws the finger's strokes in black on white.
	 */
	static class SignatureView extends View {
		/**
		 * All strokes share one Path, and each ACTION_DOWN starts a new contour with moveTo, so
		 * separate strokes are not joined by a line.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint();
		private boolean empty = true;

		SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// The width is 5 dp converted to pixels; a density of 2.0 gives a 10 px stroke.
			paint.setStrokeWidth(5f * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					path.moveTo(x, y);
					// A tap alone leaves a dot.
					path.lineTo(x + 0.1f, y);
					empty = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// One ACTION_MOVE can batch several samples, so the earlier points are
					// replayed in order before the current one; this keeps a fast stroke's curve
					// instead of cutting straight across it.
					for (int i = 0; i < event.getHistorySize(); i++) {
						path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					path.lineTo(x, y);
					break;
				default:
					// Up, cancel and every other action add nothing to the path and skip
					// invalidate.
					return true;
			}
			invalidate();
			// Returning true on ACTION_DOWN claims the gesture, so the later MOVE events of that
			// stroke are delivered to this view.
			return true;
		}

		boolean isEmpty() {
			return empty;
		}

		void clear() {
			path.reset();
			empty = true;
			invalidate();
		}

		/**
		 * The pad as shown, white background included; JPEG has no transparency.
		 */
		Bitmap getBitmap() {
			// Before layout the width and height can be 0, and createBitmap throws on a zero size,
			// so each side is raised to at least 1 pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// setBackgroundColor paints only the view on screen, so this bitmap, which starts
			// transparent, is filled white here before the strokes are drawn.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
