/*
 * Describes one image download for DownloadImageThread and receives its results: the thread writes
 * status, image and size into it and drives progress through the abstract callbacks, ending with
 * doDone. A request built from a URL alone is a PREVIEW whose size stays -1 until the server
 * reports one. A request built with a URL and a size is ORIG, and that size becomes the progress
 * maximum.
 */
package com.valdator.app;

import android.graphics.Bitmap;

public abstract class DownloadRequest {

	/**
	 * Возможные статусы получения изображения
	 * UNKNOWN - Статус не определен
	 * NOT_FOUND - Изображение не найдено по запросу
	 * ERROR_DECODE - Ошибка декодирования полученных данных. Изображение битое или имеет неизвестный формат.
	 * DONE - Изображение получено
	 */
	public enum Status {
		UNKNOWN,
		NOT_FOUND,
		ERROR_DECODE,
		DONE
	};
	
	/**
	 * Типы изображения. 
	 * PREVIEW - Превью изображения.
	 * ORIG - Оригинал изображения
	 */
	public enum ImageType {
		PREVIEW,
		ORIG
	};
	
	/**
	 * Дескриптор получаемого изображения. 
	 */
	protected Bitmap image;
	/**
	 * Адрес изображения на сервере
	 */
	protected String requestUrl;
	/**
	 * Размер файла с изображением. 
	 * Задается в случае если <code>type == ImageType.ORIG</code>
	 */
	protected int imageSize;
	/**
	 * Тип изображения.
	 */
	protected ImageType type;
	
	/**
	 * Starts as UNKNOWN; whenever the server answers, it is set to NOT_FOUND, ERROR_DECODE or DONE
	 * before doDone.
	 */
	protected Status status;
	
	protected DownloadRequest(String requestUrl) {
		imageSize = -1;
		
		this.requestUrl = requestUrl;
		this.type = ImageType.PREVIEW;
		this.status = Status.UNKNOWN;
	}
	
	protected DownloadRequest(String requestUrl, int imageSize) {
		this.requestUrl = requestUrl;
		this.imageSize = imageSize;
		
		this.type = ImageType.ORIG;
		this.status = Status.UNKNOWN;
	}	
	
	/**
	 * Увеличение значения счетчика скачанного изображения
	 * @param value
	 * 			На это значение меняется счетчик. <code>progressBar += value</code>
	 */
	public abstract void increaseProgress(int value);
	/**
	 * Устанавливает значение размера изображения
	 * @param value
	 * 			Размер изображения
	 */
	public abstract void setProgressSize(int value);
	/**
	 * Сбрасывает значение счетчика скачанного изображения
	 */
	public abstract void resetProgress();
	/**
	 * Данный метод вызывается при завершении получения изображения
	 */
	public abstract void doDone();
	
	public String getRequestUrl() {
		return requestUrl;
	}	
	public Bitmap getImage() {
		return image;
	}	
	public void setImage(Bitmap image) {
		this.image = image;
	}
	public ImageType getType() {
		return type;
	}
	public int getImageSize() {
		return imageSize;
	}
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
		
	
}
