/*
 * Represents a face image whose pixels live on the server. Only its dimensions, MIME type, colour
 * space and source type are held locally, and the image is fetched from the stored URL when a
 * Bitmap is requested. Each andThen on the returned task sends a new request asking for JPEG 2000
 * or JPEG data. It then hands the bitmap from the response part to the success handler.
 */
package nl.galtatia.iddoc.connector.model;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.BitmapResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

public class ClientServerFaceImage extends FaceImage {
	private ConnectorConfiguration configuration;
	private URL url;

	public ClientServerFaceImage(
			@NonNull ConnectorConfiguration configuration,
			int width, int height,
			String mimeType,
			Image.ImageColorSpace colorSpace,
			FaceImage.SourceType sourceType,
			URL url
	) {
		// No image data is passed to the superclass; the image is fetched from the URL on request
		// instead.
		super(width, height, mimeType, colorSpace, sourceType, null);

		this.configuration = configuration;
		this.url = url;
	}

	@Override
	public <T> Completable<T> getImage(Class<T> type) {
		if (type.equals(Bitmap.class)) {
			return new FaceImageBitmapTask<T>(type);
		}
		// Any type other than Bitmap gets null instead of a task.
		return null;
	}

	private class FaceImageBitmapTask<T> implements Completable<T> {
		boolean cancelled = false;
		final Class<T> imageClass;

		private FaceImageBitmapTask(Class<T> type) {
			imageClass = type;
		}

		@Override
		public void andThen(final SuccessHandler<T> successHandler, final ErrorHandler errorHandler) {
			try {
				HttpRequest request = new HttpRequest(url, configuration, new String[]{"image/jp2", "image/jpeg2000", "image/jpeg"});
				// Request failures go straight to the caller's error handler, so they are still
				// reported after cancel.
				request.execute().andThen(new SuccessHandler<MimeResponsePart>() {
					@Override
					public void onSuccess(MimeResponsePart part) {
						// After cancel, neither handler is called. A non-bitmap part is reported
						// to the error handler. Cancel does not stop the request itself.
						if (!cancelled && part instanceof BitmapResponsePart) {
							BitmapResponsePart bitmapResponsePart = (BitmapResponsePart)part;
							// This check always passes, since getImage creates this task only for
							// Bitmap.
							if (imageClass.equals(Bitmap.class)) {
								successHandler.onSuccess((T)bitmapResponsePart.getImage());
							}
						} else if (!cancelled) {
							errorHandler.onError(new IOException("Response part is not a bitmap"));
						}
					}
				}, errorHandler);
			} catch(IOException e) {
				errorHandler.onError(e);
			}
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
	}
}
