/*
 * Worker thread that takes image requests from the head of a queue and downloads them one at a
 * time with HTTP GET, decoding each body into a Bitmap. A request leaves the queue only after
 * downloadImage returns or throws, and every outcome ends in the request's doDone. When the queue
 * is empty the thread waits on it for up to a minute before checking again.
 */
package com.valdator.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

/**
 * Данный класс представляет очередь на получение изображений с веба. Изображения получаются последовательно, по одному. 
 */

public class DownloadImageThread extends Thread {

	private static Logger logger = Logger.getLogger("com.mChat");

	private final Queue<DownloadRequest> downloadQueue = new LinkedList<DownloadRequest>();
	private boolean finish = false;


    @Override
	public void run() {
		
		while(true && !finish) {
			// Если Очерда не пуста, то продолжаем получать запросы
			while (downloadQueue.peek() != null) {
				// The request is only peeked, so it stays at the head while it downloads and is
				// removed under the queue lock afterwards.
				DownloadRequest currentRequest = downloadQueue.peek();
				
				logger.info("Request image: " + currentRequest.getRequestUrl());
				
				// Выполняем запрос на получение изображения
				try {
					downloadImage(currentRequest);
					
					// Удаляем элемент из Очереди
					synchronized (downloadQueue) {
						downloadQueue.remove();
					}
				} catch (IOException e) {
					logger.throwing("DownloadImageThread", "run", e);
					// Неудачный запрос тоже удаляем из Очереди и сообщаем о завершении
					synchronized (downloadQueue) {
						downloadQueue.remove();
					}
					// The status is not updated on this path, so it keeps its last value, which is
					// UNKNOWN for a fresh request.
					currentRequest.doDone();
				}
			}
			
			try {
				synchronized (downloadQueue) {
					// Waiting on the queue's monitor lets a notify on downloadQueue wake the
					// thread early; otherwise it checks again after 60000 ms.
					downloadQueue.wait(1000 * 60);
				}
			} catch (InterruptedException e) {
				logger.throwing("DownloadImageThread", "run", e);
			}
		}
		
	}
	
	/**
	 * Метод скачивания изображения
	 * @param request
	 * 			Запрос на получение изображения. Является представлением элемента очереди.
	 * @throws IOException
	 * 			В случае если не удалось получить изображение. 
	 */
	private void downloadImage(DownloadRequest request) throws IOException {
		URL fileUrl = new URL(request.getRequestUrl());
		HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();

		// Настраиваем http запрос
		connection.setRequestMethod("GET");
		connection.setDoInput(true);
		connection.connect();

		// Если сервер вернул нужный http code
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// A preview takes the original's size from the X-ORIGINAL-FILESIZE header and finishes
			// as NOT_FOUND without reading the body if the header is missing. For ORIG the
			// progress counter restarts with the size passed to the constructor as its maximum.
			if (request.getType().equals(DownloadRequest.ImageType.PREVIEW)) {
				// Получаем из заголовков информацию по размеру изображения
				String sizeValue = connection.getHeaderField("X-ORIGINAL-FILESIZE");
				
				// Если данных по размеру не прислали, то изображение не существует
				if (sizeValue == null) {
					request.setImage(null);
					request.setStatus(DownloadRequest.Status.NOT_FOUND);
					request.doDone();
					
					connection.disconnect();
					return;
				} else {
					request.setImageSize(Integer.parseInt(sizeValue));
				}
				
			} else {
				// Если загружается оригинал изображения
				request.resetProgress();
				request.setProgressSize(request.getImageSize());
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			InputStream is = connection.getInputStream();
			// Each 16-byte chunk advances progress, so a 1600-byte image makes 100
			// increaseProgress calls.
			byte[] buffer = new byte[16];
			int bytesRead;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {				
				out.write(buffer, 0, bytesRead);
				request.increaseProgress(bytesRead);
			}
			is.close();
			// Декодируем полученные данные
			Bitmap image = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
			// A body that BitmapFactory cannot decode finishes as ERROR_DECODE with a null image,
			// and doDone is still called.
			if (image == null) {
				// Если вернулось null, то возможно данные были ошибочные
				request.setStatus(DownloadRequest.Status.ERROR_DECODE);
			} else {
				request.setStatus(DownloadRequest.Status.DONE);
			}
			request.setImage(image);
			request.doDone();
		} else {
			// Any non-200 response finishes as NOT_FOUND and also resets imageSize to -1.
			request.setImage(null);
			request.setImageSize(-1);
			request.setStatus(DownloadRequest.Status.NOT_FOUND);
			request.doDone();
		}

		connection.disconnect();
	}

}
