package com.tallelor.android.util;

import android.os.Environment;

import gr.alverix.android.reader.ReadingInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PublicBookInfo {
	// persistence
	private static Hashtable<String, String> bookIds = new Hashtable<String, String>();
	private static Hashtable<String, String> bookStores = new Hashtable<String, String>();
	
	/**
	 * True only when both maps hold the file's base name, which store() always sets as a pair.
	 */
	public static boolean isBookFromStore(ReadingInfo bookReadingInfo) {
		// If bookID is in bookIDs and book store name is in bookStores the book is from a book store!!!
		return getBookId(bookReadingInfo) != null 
				&& getBookStore(bookReadingInfo) != null;
	}

	public static String getBookId(ReadingInfo bookReadingInfo) {
		// The file is reloaded only while bookIds is empty. If the file is missing,
		// infoFile(false) takes the write branch and creates it from the empty maps.
		if (bookIds.size() == 0) {
			infoFile(false);
		}

		String title = bookReadingInfo.getLastPathComponent();
		// The name before its last '.' is the key: "my.book.epub" looks up "my.book". A name
		// with no '.' is the key as it is.
		title = title.substring(0, title.lastIndexOf(".") < 0 ? title.length() : title.lastIndexOf("."));
		String bookId = bookIds.get(title);

		Log.d("PublicBookInfo", "PublicBookInfo.getBookId: title=" + title + " ,bookId=" + bookId);
		
		return bookId;
	}

	public static String getBookStore(ReadingInfo bookReadingInfo) {
		if (bookIds.size() == 0) {
			infoFile(false);
		}

		String title = bookReadingInfo.getLastPathComponent();
		title = title.substring(0, title.lastIndexOf(".") < 0 ? title.length() : title.lastIndexOf("."));
		String store = bookStores.get(title);
		
		Log.d("PublicBookInfo", "PublicBookInfo.getBookStore: title=" + title + " ,store=" + store);

		return store;
	}
	
	public static void store(String bookId, String store, String acsmPath) {
		Log.d("PublicBookInfo", "PublicBookInfo.store(" + bookId + ", " + store + ")");
		
		try {
			FileInputStream stream = new FileInputStream(acsmPath);
			
			if (stream != null) {
				ACSMInfo acsmInfo = new ACSMInfo(stream);
				if (acsmInfo.getTitle() != null) {
					Log.d("PublicBookInfo", "PublicBookInfo.store: " + acsmInfo.getTitle());
					
					// Hashtable rejects null, so bookId and store must be non-null. The key is the
					// ACSM title, which getBookId matches against the file name before its last
					// '.'.
					if (bookIds.size() == 0) {
						infoFile(false);
					}
					bookIds.put(acsmInfo.getTitle(), bookId);
					bookStores.put(acsmInfo.getTitle(), store);

					// Rewrites the whole file from the maps: the file's entries, loaded above, and this one.
					infoFile(true);
				
					
				} else {
					Log.e("PublicBookInfo", "PublicBookInfo.Error: invalid ACSM file!");
				}
			}
		} catch (FileNotFoundException e) {
			Log.e("PublicBookInfo", "PublicBookInfo.parseACSM.Error: " + e);
			e.printStackTrace();
		}
	}

	private static void infoFile(boolean write) {
		String filename = Environment.getExternalStorageDirectory() + "/Digital Editions/public.book.notes.info";

		try {
			File notes = new File(filename);
			if(notes.exists() && write== false){
				
				// clean the books info
				bookIds.clear();
				bookStores.clear();
				
				FileInputStream fstream = new FileInputStream(notes);

				// Get the object of DataInputStream
				DataInputStream iStream = new DataInputStream(fstream);
				InputStreamReader iStreamReader = new InputStreamReader(iStream);
				BufferedReader br = new BufferedReader(iStreamReader);
				String strLine;

				// Read File Line By Line
				while ((strLine = br.readLine()) != null) {
					// A line is "title;id;store;". split drops the trailing empty field, leaving
					// three parts. A line with fewer than three parts throws here and is skipped
					// by the inner catch.
					String[] value = strLine.split(";");
					Log.d("PublicBookInfo", "PublicBookInfo.infoFile: line=" + strLine);
					
					try {
						// Replace string ";" that are not field seperators because of book name etc
						String title = value[0].replace("_FLAG_FIELD_SEPERATOR_", ";");
						String id = value[1].replace("_FLAG_FIELD_SEPERATOR_", ";");
						String store =  value[2].replace("_FLAG_FIELD_SEPERATOR_", ";");
						
						bookIds.put(title, id);
						bookStores.put(title, store);
					}catch (Exception e) {
						Log.e("PublicBookInfo", "PublicBookInfo.ERROR reading: " + filename);
					}
				}

				// Close the input stream
				br.close();
				iStreamReader.close();
				iStream.close();
				fstream.close();
			
			}else{
				// FileWriter truncates the file on open, so every entry must be rewritten from the
				// maps.
				FileWriter fstream = new FileWriter(notes);
				BufferedWriter out = new BufferedWriter(fstream);

				StringBuffer sb = new StringBuffer();
				
				for(String title : bookIds.keySet()){
					String id = bookIds.get(title);
					String store =  bookStores.get(title);
					
					// replace ";" that are not seperator fields
					id = id.replace(";", "_FLAG_FIELD_SEPERATOR_");
					store = store.replace(";", "_FLAG_FIELD_SEPERATOR_");
					title = title.replace(";", "_FLAG_FIELD_SEPERATOR_");
					
					sb.append(title + ";" + id + ";" + store  + ";" + "\n");
					
					
				}
				
				Log.d("PublicBookInfo", "PublicBookInfo.infoFile: line=" + sb.toString());
				out.write(sb.toString());
				out.close();
				fstream.close();
				
			}
		} catch (Exception e) {
			Log.e("PublicBookInfo", "PublicBookInfo.ERROR " + (write ? "writing: " : "reading: ") + filename);
		}

	}

}
