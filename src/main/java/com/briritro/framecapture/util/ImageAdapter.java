package com.briritro.framecapture.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.briritro.framecapture.R;
import com.briritro.framecapture.Util;
import com.briritro.framecapture.gallery.GalleryActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gallery adapter over the image files found in one directory. Thumbnails are decoded in the
 * background and cached by item id.
 */
public class ImageAdapter extends BaseAdapter{
	private Context mContext;
	private String mDirectory;
	/**
	 * Static, so each new adapter replaces the list that getImage reads for every caller.
	 */
	static List<ItemLista> sImageList;
	private Map<Integer, SoftReference<ImageView>> mThumbnails;
	private Map<Integer, SoftReference<Bitmap>> mThumbnailImages;
	int mGalleryItemBackground;
	//=============================CONSTRUCTOR===============================
	public ImageAdapter(Context c, String dir) {
		mContext = c;
		mDirectory = dir;
		final TypedArray attributes = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
		// Falls back to 0 when the theme lacks the attribute. The array is recycled once it has
		// been read.
		mGalleryItemBackground = attributes.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
		attributes.recycle();
		sImageList = findFiles();
		//Lista para albergar las miniaturas
		mThumbnails = new HashMap<Integer, SoftReference<ImageView>>(); 
		//Lista para contener las miniaturas cargadas
		mThumbnailImages = new HashMap<Integer, SoftReference<Bitmap>>();		
	}

	@Override
	public final int getCount() {
		return sImageList.size();
	}

	@Override
	public final Object getItem(int position) {
		return sImageList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return sImageList.get(position).getId();
	}

	@Override
	public ImageView getView(final int position, View convertView, ViewGroup parent) {
		//Crea un image view para el grid
		ImageView imageView = new ImageView(mContext);
		final int id = sImageList.get(position).getId();
		// Comprueba si la miniatura ya ha sido cargada
		if (mThumbnailImages.containsKey(id) && mThumbnailImages.get(id).get() != null)
			//Si esta cargada la muestra
			imageView.setImageBitmap(mThumbnailImages.get(id).get());
		else{ 
			imageView.setImageBitmap(null);
			//Sino se carga
			loadThumbnail(imageView, id);
		}
		//Parametros del imageview
		imageView.setLayoutParams(new ViewGroup.LayoutParams(150, 100));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(mGalleryItemBackground);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		//onclick listener
		imageView.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		        // The adapter must be built with a GalleryActivity context, or this cast fails on
		        // click.
		        GalleryActivity activity = (GalleryActivity)mContext;
		        activity.onHsvClick(id);
		     }
		});
		return imageView;
	}
	/**
	 * Metodo para eliminar elementos de la lista
	 */
	
	public void remove(int i){
		mThumbnailImages.remove(sImageList.remove(i).getId());
		
	
		// Later items move down one slot so their stored position matches their index again, while
		// ids keep their load-time values. Removing index 1 of four items turns positions 2 and 3
		// into 1 and 2.
		for(int j=i;j<sImageList.size();j++){
			sImageList.get(j).setPosition(sImageList.get(j).getPosition()-1);
		}
		notifyDataSetChanged();
	}
	/**
	 * Metodo que lista los archivos
	 */
    private List<ItemLista> findFiles() {

        List<ItemLista> fList = new ArrayList<ItemLista>();

        String[] exts =  mContext.getResources().getStringArray(R.array.image);
        FilenameFilter[] filter = new FilenameFilter[exts.length];
        int filterIndex = 0;
        for (final String ext : exts) {
            filter[filterIndex] = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String file) {
                    // The suffix match is case-sensitive: "jpg" accepts "a.jpg" but not "a.JPG".
                    return file.endsWith("." + ext);
                }
            };
            filterIndex++;
        }
        
        FileUtils fileUtils = new FileUtils();
        File[] imageFiles = fileUtils.listFilesAsArray(new File(mDirectory), filter, -1);
        
    	int index = 0;
    	for (final File imageFile : imageFiles) {
        	// At load time, id and position both equal the list index.
        	fList.add(new ItemLista(index,index,imageFile.getAbsolutePath()));
        	index++;
    	}
        
        return fList;

    }
	/*Thumbnails*/
    
    /**
     * Metodo para cargar la miniatura
     * @param imageView
     * @param id
     */
	private void loadThumbnail(ImageView imageView, int id) {
		// Guarda la imagen en una lista
		mThumbnails.put(id, new SoftReference<ImageView>(imageView));
		try {
			// Inicializa miniaturas
			new LoadThumbnailTask(sImageList.get(getPositionById(id)).getPath()).execute(id);
		} catch (Exception e) {
			//Nothing to do...
		}
	}

	public class LoadThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Kept in a field so onPostExecute can pass it on. AsyncTask makes values set in
		 * doInBackground visible there.
		 */
		private int id;
		/**
		 * The file, read when the task is made on the UI thread, which alone touches the list and
		 * the maps; the background thread only decodes it.
		 */
		private String path;
		public LoadThumbnailTask(String path) {
			this.path = path;
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			try {
				//Obtiene el id
				id = params[0];
				//Decodifica el bitmap para el thumbnail
				Bitmap thumbnail = Util.decodeSampledBitmapFromSource(path, 150, 100);
				//Limpia memoria
				System.gc();
				return thumbnail;
			} catch (Exception e) {
				// Any failure leaves the view without an image.
				return null;
			}
		}
		@Override
		protected void onPostExecute(Bitmap thumbnail) {
			//Lo almacena en la lista de thumbnails
			mThumbnailImages.put(id, new SoftReference<Bitmap>(thumbnail));
			//Llama al onThumbnailLoaded
			onThumbnailLoaded(id, thumbnail, this);
		}
	}

	public void onThumbnailLoaded(int id, Bitmap thumbnail,
			LoadThumbnailTask task) {
		//Se comprueba que existe
		if (mThumbnails.get(id).get() != null) {
			if (thumbnail != null)
				//Asigna el bitmap
				mThumbnails.get(id).get().setImageBitmap(thumbnail);
		}
		//Finaliza la tarea
		task.cancel(true);
	}
	
	public class ItemLista {
		private int mId;
		private String mPath;
		private int mPosition;
	
		
		public ItemLista(int id, int pos, String path) {
			mId = id;
			mPath = path;
			mPosition=pos;
		}
		
		public int getId() {
			return mId;
		}
		
		public void setId(int id) {
			mId = id;
		}
			
		public int getPosition() {
			return mPosition;
		}
		
		public void setPosition(int Pos) {
			mPosition= Pos;
		}
		
		public String getPath() {
			return mPath;
		}
		
		public void setPath(String path) {
			mPath = path;
		}
	}
	public static String getImage(int p) {
        return sImageList.get(p).getPath();
    }
	public int getPositionById(int id) {
        // Look up a file position by ID
        boolean found = false;
        int pos = -1;
        int count = 0;
        // Stops at the first match and returns -1 when no item has the id.
        while(!found && count < sImageList.size()) {
            if (sImageList.get(count).getId() == id) {
                found = true;
                pos = count;
            }
            count++;
        }
        return pos;
    }
}
