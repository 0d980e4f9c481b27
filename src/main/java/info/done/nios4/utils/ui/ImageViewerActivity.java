/*
 * Opens a full-screen viewer for a local file. The starter passes the file's absolute path as the
 * "file" extra, and onCreate loads it scaled to fit the view.
 */
package info.done.nios4.utils.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import info.done.nios4.R;

import java.io.File;

/**
 * Mostra un'immagine a tutto schermo; un tocco la chiude.
 */
public class ImageViewerActivity extends AppCompatActivity {

  public static void startActivity(Context context, File file) {
    Intent i = new Intent(context, ImageViewerActivity.class);
    // A null file travels as a null extra, which onCreate treats like a missing file.
    i.putExtra("file", file != null ? file.getAbsolutePath() : null);
    context.startActivity(i);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_viewer);
    ImageView image = findViewById(R.id.image);
    image.setOnClickListener(v -> finish());
    String path = getIntent().getStringExtra("file");
    // With no path, or a file that does not exist, the view stays empty, yet a tap still closes
    // the screen.
    if (path != null && new File(path).exists()) {
      Picasso.get().load(new File(path)).fit().centerInside().into(image);
    }
  }

}
