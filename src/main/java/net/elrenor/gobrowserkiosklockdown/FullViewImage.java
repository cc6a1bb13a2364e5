/*
 * Shows the picture whose URL comes in the "imageUrl" extra full screen, loading it with Glide
 * into a zoomable view and hiding the action bar; ChatAdminActivity opens it when a chat image is
 * tapped.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jsibbold.zoomage.ZoomageView;

public class FullViewImage extends AppCompatActivity {
    ZoomageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_view_image);
        imageView = findViewById(R.id.imageset);
        Bundle bundle=getIntent().getExtras();
        String imageUrl=bundle.getString("imageUrl");
        com.bumptech.glide.Glide.with(this).load(imageUrl).into(imageView);
        getSupportActionBar().hide();
    }
}
