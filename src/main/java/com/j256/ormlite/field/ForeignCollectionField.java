package com.j256.ormlite.field;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for collection fields that hold the objects referring to the containing object through a foreign field.
 * 
 * @see DatabaseField
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ForeignCollectionField {

	/**
	 * Optional column name of the foreign field in the collection class.
	 */
	public String columnName() default "";

	/**
	 * Optional eager enabling, if this is turned on then the collection will be loaded immediately.
	 */
	public boolean eager() default false;

	/**
	 * Optional name of the foreign column in the class stored in the collection.
	 */
	public String foreignColumnName() default "";

	/**
	 * For eager mode, the number of levels of nested foreign collections that are loaded eagerly.
	 */
	public int maxEagerForeignCollectionLevel() default 1;

	/**
	 * Optional column name by which the foreign collection should be sorted.
	 */
	public String orderColumnName() default "";
}
