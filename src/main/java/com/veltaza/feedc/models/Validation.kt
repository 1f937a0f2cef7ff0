/*
 * Stores the min and max values for profile fields (first name, last name, full name, username,
 * password, about), filled from JSON by Gson through the SerializedName keys and carried between
 * Android components as a Parcelable. The outer class holds one nullable nested object per field,
 * and each nested class writes its own ints to the parcel. The outer parcel constructor and
 * writeToParcel must handle the six objects in the same order, because a Parcel is read back
 * strictly in the order it was written.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Validation() : Parcelable {
	/**
	 * Gson fills this from the "first_name" key, and a missing key leaves it null.
	 */
	@SerializedName("first_name")
	var firstNameValidation: FirstNameValidation? = null

	@SerializedName("last_name")
	var lastNameValidation: LastNameValidation? = null

	@SerializedName("full_name")
	var fullNameValidation: FullNameValidation? = null

	@SerializedName("username")
	var userNameValidation: UserNameValidation? = null

	@SerializedName("password")
	var passwordValidation: PasswordValidation? = null

	@SerializedName("about")
	var aboutValidation: AboutValidation? = null

	/**
	 * Reads the six objects in the same order writeToParcel writes them, so changing the order in
	 * only one of the two shifts every later field. Each classLoader lets readParcelable find the
	 * nested class's CREATOR.
	 */
	constructor(parcel: Parcel) : this() {
		firstNameValidation = parcel.readParcelable(FirstNameValidation::class.java.classLoader)
		lastNameValidation = parcel.readParcelable(LastNameValidation::class.java.classLoader)
		fullNameValidation = parcel.readParcelable(FullNameValidation::class.java.classLoader)
		userNameValidation = parcel.readParcelable(UserNameValidation::class.java.classLoader)
		passwordValidation = parcel.readParcelable(PasswordValidation::class.java.classLoader)
		aboutValidation = parcel.readParcelable(AboutValidation::class.java.classLoader)
	}

	/**
	 * writeParcelable stores the class name before the object, or a null marker when the field is
	 * null, so readParcelable returns null for any field that was absent.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeParcelable(firstNameValidation, flags)
		parcel.writeParcelable(lastNameValidation, flags)
		parcel.writeParcelable(fullNameValidation, flags)
		parcel.writeParcelable(userNameValidation, flags)
		parcel.writeParcelable(passwordValidation, flags)
		parcel.writeParcelable(aboutValidation, flags)
	}

	/**
	 * Returns 0 because only ints and nested Parcelables are written, with no file descriptors.
	 */
	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Written as two ints, min then max, and read back in that order. For example, min 2 and max
	 * 30 write 2 then 30, and swapping the reads would give min 30 and max 2.
	 */
	class FirstNameValidation() : Parcelable {
		var min: Int = 0
		var max: Int = 0

		constructor(parcel: Parcel) : this() {
			min = parcel.readInt()
			max = parcel.readInt()
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(min)
			parcel.writeInt(max)
		}

		override fun describeContents(): Int {
			return 0
		}

		/**
		 * readParcelable in the outer constructor finds this CREATOR and uses it to rebuild the
		 * object from its two ints.
		 */
		companion object CREATOR : Parcelable.Creator<FirstNameValidation> {
			override fun createFromParcel(parcel: Parcel): FirstNameValidation {
				return FirstNameValidation(parcel)
			}

			override fun newArray(size: Int): Array<FirstNameValidation?> {
				return arrayOfNulls(size)
			}
		}

	}

	/**
	 * Same two-int layout as FirstNameValidation: min, then max.
	 */
	class LastNameValidation() : Parcelable {
		var min: Int = 0
		var max: Int = 0

		constructor(parcel: Parcel) : this() {
			min = parcel.readInt()
			max = parcel.readInt()
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(min)
			parcel.writeInt(max)
		}

		override fun describeContents(): Int {
			return 0
		}

		companion object CREATOR : Parcelable.Creator<LastNameValidation> {
			override fun createFromParcel(parcel: Parcel): LastNameValidation {
				return LastNameValidation(parcel)
			}

			override fun newArray(size: Int): Array<LastNameValidation?> {
				return arrayOfNulls(size)
			}
		}
	}

	/**
	 * Same two-int layout: min, then max.
	 */
	class FullNameValidation() : Parcelable {
		var min: Int = 0
		var max: Int = 0

		constructor(parcel: Parcel) : this() {
			min = parcel.readInt()
			max = parcel.readInt()
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(min)
			parcel.writeInt(max)
		}

		override fun describeContents(): Int {
			return 0
		}

		companion object CREATOR : Parcelable.Creator<FullNameValidation> {
			override fun createFromParcel(parcel: Parcel): FullNameValidation {
				return FullNameValidation(parcel)
			}

			override fun newArray(size: Int): Array<FullNameValidation?> {
				return arrayOfNulls(size)
			}
		}

	}

	/**
	 * Same two-int layout: min, then max.
	 */
	class UserNameValidation() : Parcelable {
		var min: Int = 0
		var max: Int = 0

		constructor(parcel: Parcel) : this() {
			min = parcel.readInt()
			max = parcel.readInt()
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(min)
			parcel.writeInt(max)
		}

		override fun describeContents(): Int {
			return 0
		}

		companion object CREATOR : Parcelable.Creator<UserNameValidation> {
			override fun createFromParcel(parcel: Parcel): UserNameValidation {
				return UserNameValidation(parcel)
			}

			override fun newArray(size: Int): Array<UserNameValidation?> {
				return arrayOfNulls(size)
			}
		}

	}

	/**
	 * Holds only min, so its parcel is a single int. Any new field has to be added to both the
	 * constructor and writeToParcel.
	 */
	class PasswordValidation() : Parcelable {
		var min: Int = 0

		constructor(parcel: Parcel) : this() {
			min = parcel.readInt()
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(min)
		}

		override fun describeContents(): Int {
			return 0
		}

		companion object CREATOR : Parcelable.Creator<PasswordValidation> {
			override fun createFromParcel(parcel: Parcel): PasswordValidation {
				return PasswordValidation(parcel)
			}

			override fun newArray(size: Int): Array<PasswordValidation?> {
				return arrayOfNulls(size)
			}
		}

	}

	/**
	 * Holds only max, so its parcel is a single int.
	 */
	class AboutValidation() : Parcelable {
		var max: Int = 0

		constructor(parcel: Parcel) : this() {
			max = parcel.readInt()
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeInt(max)
		}

		override fun describeContents(): Int {
			return 0
		}

		companion object CREATOR : Parcelable.Creator<AboutValidation> {
			override fun createFromParcel(parcel: Parcel): AboutValidation {
				return AboutValidation(parcel)
			}

			override fun newArray(size: Int): Array<AboutValidation?> {
				return arrayOfNulls(size)
			}
		}
	}

	/**
	 * Rebuilds a Validation from a Parcel. newArray returns an array filled with nulls, as
	 * Parcelable.Creator requires.
	 */
	companion object CREATOR : Parcelable.Creator<Validation> {
		override fun createFromParcel(parcel: Parcel): Validation {
			return Validation(parcel)
		}

		override fun newArray(size: Int): Array<Validation?> {
			return arrayOfNulls(size)
		}
	}
}
