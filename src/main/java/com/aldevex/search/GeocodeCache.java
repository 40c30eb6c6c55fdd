/*
 * Stores fixed 14-byte property records in 14000-byte pages, maps slot numbers to record ids
 * through a 3-byte-per-slot table, and groups record ids into blocks sorted by a packed area id
 * (degree cell plus 1/32-degree fractions of latitude and longitude). open() loads this state from
 * a private saved file. It falls back to a gzipped bundled resource when that file is absent,
 * unreadable or older than the version string, and close() writes it back when dirty. Record edits
 * go through allocateId, addRecord and removeId, which keep the free list, slot table and blocks
 * consistent and set the dirty flag. A separately serialized DetailCache holds per-property
 * annotations with its own dirty flag. The constructor runs applyConfig first, which sizes the
 * slot table from the configured bit count and gives pages and blocks their empty starting state.
 */
package com.aldevex.search;

import android.content.Context;

import com.aldevex.BaseApplication;
import com.aldevex.ResourceIdsSetThree;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.DetailCache;
import logging.core.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * This class handles the caching and lookup of property information by geographic position.
 * The cache works by dividing the surface of the earth into one-degree squares, and assigning
 * each a unique number.  The identifier is calculated as:
 * 
 * id = ((floor(latitude) + 90) * 360) + (floor(longitude) + 180)
 * 
 * For a total of 64,800 cells.
 */
public class GeocodeCache {
	/**
	 * Zoom 0 and 1 map to index 0, 2 to 1, 3 to 2, and 4 or more to 3, with inclusive starts and
	 * exclusive ends.
	 */
	public static final RangeTable ZOOM_RANGES = new RangeTable(new Range [] { new Range(0,0,2), new Range(1,2,3), new Range(2,3,4), new Range(3,4,Integer.MAX_VALUE) } );
	/**
	 * Same boundaries as ZOOM_RANGES, held as a separate table object.
	 */
	public static final RangeTable ZOOM_RANGES_ALT = new RangeTable(new Range [] { new Range(0,0,2), new Range(1,2,3), new Range(2,3,4), new Range(3,4,Integer.MAX_VALUE) } );
	/**
	 * Eight price buckets; for example 175000 falls in [175000, 250000) and gives index 2, while
	 * 99999 gives 0.
	 */
	public static final RangeTable PRICE_RANGES = new RangeTable(new Range [] { new Range(0,0,100000), new Range(1,100000,175000), new Range(2,175000,250000), new Range(3,250000,375000),
		new Range(4,375000,500000), new Range(5,500000,750000), new Range(6,750000,1000000), new Range(7,1000000,Integer.MAX_VALUE) });
	/**
	 * Eight 500-wide buckets up to 3500; for example 1200 gives index 2.
	 */
	public static final RangeTable SQFT_RANGES = new RangeTable(new Range [] { new Range(0,0,500), new Range(1,500,1000), new Range(2,1000,1500), new Range(3,1500,2000),
		new Range(4,2000,2500), new Range(5,2500,3000), new Range(6,3000,3500), new Range(7,3500,Integer.MAX_VALUE) });
	/**
	 * Uneven year buckets; for example 1985 falls in [1980, 1990) and gives index 4.
	 */
	public static final RangeTable YEAR_RANGES = new RangeTable(new Range [] { new Range(0,0,1940), new Range(1,1940,1960), new Range(2,1960,1970), new Range(3,1970,1980),
		new Range(4,1980,1990), new Range(5,1990,2000), new Range(6,2000,2005), new Range(7,2005,Integer.MAX_VALUE) });
	
	/** A range table maps an int value onto the index of the range that contains it. */ 
	public static class RangeTable {
		/**
		 * Order matters, since findRangeIndex returns the first match.
		 */
		Range [] ranges;
		
		public RangeTable(Range [] ranges) {
			this.ranges = ranges;
		}
		
		/**
		 * Linear scan for the first range with start <= value < end, so a value on a boundary goes
		 * to the higher bucket; values below the first start, such as negatives, give -1.
		 */
		public int findRangeIndex(int value) {
			for(int i = 0; i < ranges.length; i++) {
				if(value >= ranges[i].start && value < ranges[i].end) return i;
			}
			
			return -1;
		}
	}
	/** An individual range representing a bucket for the range table. */
	public static class Range {
		/**
		 * Start is inclusive and end exclusive, as findRangeIndex tests them.
		 */
		int start, end;
		
		public Range(int index, int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
	
	/**
	 * Only used by open(), which deletes any file with this name from the app's database
	 * directory.
	 */
	private static String DB_NAME = "geocodecache.sqlite";
	
	private DetailCache detailCache;
	/**
	 * Set by putDetail and by a removeDetail that removed something; cleared by saveDetailCache.
	 */
	private boolean detailDirty;
	/**
	 * When true, open() skips both the saved file and the bundled resource and starts from an
	 * empty cache.
	 */
	private boolean forceRebuild = false;
	/**
	 * True only when the last open() filled the cache from the bundled resource.
	 */
	private boolean primaryLoaded = false;
	
	private boolean open = false;
	/**
	 * tableSize is 1 << idBits slots; blockCount is how many leading entries of blocks are live;
	 * freeListSize counts used bytes of freeList, three per free id.
	 */
	private int serialNumber, idBits, tableSize, blockCount, freeListSize;
	/**
	 * Indexed by slot number times 3; each entry holds a record id, or 0xFFFFFF when the slot is
	 * empty.
	 */
	private byte [] idSlots;
	/** The actual storage. */
	private byte [][] pages;
	/** These blocks are used to store mapping entries. They start with a six byte header.  The first four bytes
	 * indicate the id (consisting of cell number, fractional part of latitude, fractional part of longitude) while the next
	 * two bytes contain the number of entries in the block.*/
	private byte [][] blocks;
	/**
	 * Stack of 3-byte free record ids whose top entry sits at freeListSize - 3.
	 */
	private byte [] freeList;
	private int activeOrSoldBits;
	private int rangesEncodedBits;
	/**
	 * -1 means not yet parsed; getVersion retries while it stays -1.
	 */
	private int version = -1;
	private boolean openHouseOption, hasFeatured;
	/**
	 * Set by any change to slots, blocks, pages or free list; close() saves only when it is set.
	 */
	private boolean dirty;
	private Context context;
	
	/**
	 * Generates a hashable cell key given latitude and longitude.
	 * @return the id of the cell containing the given coordinates.
	 */
	public static int cellKey(double lat, double lng) {
		// Example: lat 37.25, lng -122.5 gives c0 = 127 and c1 = -123 + 180 = 57, so 127*360 + 57
		// = 45777. The largest key, 64799, fits in 16 bits, leaving bits 16 and up for packId.
		int c0 = (int)Math.floor(lat) + 90, c1 = (int)Math.floor(lng) + 180;
		return (c0*360) + c1;
	}
	
	public static int packId(int cellKey, int latFractionInt, int lngFractionInt) {
		// Keeps the top 5 bits of each 16-bit fraction (1/32 degree), longitude in bits 16-20 and
		// latitude in bits 21-25. Example: cell 45777 with lat fraction 16384 (bucket 8) and lng
		// fraction 32768 (bucket 16) gives (8 << 21) | (16 << 16) | 45777.
		return ((latFractionInt & 0xFFFFF800) >> 11 << 21) | ((lngFractionInt & 0xFFFFF800) >> 11 << 16) | cellKey; 
	}
	
	/**
	 * Gets the fractional part of a double value multiplied by 65536.
	 */
	public static int fractionBits(double var) {
		// Rounds to the nearest step, so 37.25 gives 16384 and -122.5 gives 32768 because the
		// floor is subtracted first; fractions within half a step of 1 give 65536.
		return (int)Math.floor(((var-Math.floor(var))*65536) + 0.5);
	}
	
	public static double toCoordinate(int base, int fraction) {
		// Inverse of fractionBits for a whole-degree base: (37, 16384) gives 37.25.
		return base + (fraction / 65536.0);
	}
	
	public boolean isOpen() {
		return open;
	}
	
	public GeocodeCache(BaseApplication application) {
		this.context = application.getApplicationContext();
		// Must run before anything else, because open() reads pages.length and readDatabase fills
		// idSlots at the size set here.
		this.applyConfig(BrandConfig.getInstance());
	}

	/**
	 * Reads what writeDatabase produces. A leading -1 marks a header with a 2-byte format number
	 * followed by the serial number; otherwise that int is the serial number and format 1 is
	 * assumed.
	 */
	protected synchronized void readDatabase(LengthPrefixedReader data) throws IOException {
		Logger.info("Starting database load(): " + data.toString());
		int blockCount;
		byte [] inBytes = new byte[4];
		byte [] inWord = new byte[2];
		
		data.read(inBytes);
		int sn = BigEndianCodec.readInt(inBytes, 0);
		int fmtv = 1;
		
		if(sn == -1) {
			data.read(inWord);
			fmtv = BigEndianCodec.readUnsignedShort(inWord, 0);
			data.read(inBytes);
			sn = BigEndianCodec.readInt(inBytes, 0);
		}
		serialNumber = sn;
		
		Logger.info("load() - Current serial number: " + serialNumber);
		
		// Fills the whole slot table, so the stream must match the configured idBits.
		data.read(idSlots);
		
		if(fmtv == 1) {
			data.read(inWord);
			// Format 1 stores the block count in 2 bytes, later formats in 4.
			this.blockCount = blockCount = BigEndianCodec.readUnsignedShort(inWord, 0);
		} else {
			data.read(inBytes);
			this.blockCount = blockCount = BigEndianCodec.readInt(inBytes, 0);
		}
		// 100 spare entries let addSlot insert without growing at once.
		blocks = new byte [blockCount+100][];
		
		//load the blocks..
		for(int i = 0; i < blockCount; i++) {
			int len = data.readLength();
			blocks[i] = new byte [len];
			data.read(blocks[i]);
		}
		
		//load the free list..
		freeList = new byte [this.freeListSize = data.readLength()];
		data.read(freeList);
		
		//read the size of the page table..
		data.read(inWord);
		int tableSize2 = BigEndianCodec.readUnsignedShort(inWord, 0);
		// The page count is a 2-byte unsigned value, and each page is a fixed 14000 bytes, which
		// is 1000 records of 14 bytes.
		pages = new byte [tableSize2][];
		for(int i= 0; i < pages.length; i++) {
			pages[i] = new byte [14000];			
			data.read(pages[i]);
		}
		
		dirty = false;
		Logger.info("Finished database load(): " + tableSize2 + " " + pages.length);
	}
	
	/**
	 * Any failure, a missing file included, leaves an empty DetailCache and returns false, so
	 * detailCache is non-null afterwards.
	 */
	protected synchronized boolean loadDetailCache() {
		ObjectInputStream in = null;
		File filePath = new File(context.getCacheDir(), "mradbdetail");
		boolean rv = true;
		
		try {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			detailCache = (DetailCache)in.readObject();
		} catch(Exception e) {
			rv = false;
		} finally {
			if(in != null)
				try { in.close(); } catch(IOException e) {}
		}
		
		if(!rv)
			detailCache = new DetailCache();
		
		return rv;
	}
	
	/**
	 * Returns false for an empty resource or a read error, after which open() calls clear();
	 * IOException from opening the resource or from available() propagates.
	 */
	public synchronized boolean loadPrimaryResource() throws IOException {
		InputStream in = context.getResources().openRawResource(ResourceIdsSetThree.geocode_cache);
		
		if(in != null && in.available() > 0) {
			try {
				readDatabase(new LengthPrefixedInputStream(new GZIPInputStream(in)));
			} catch(Exception e) {
				Logger.error("Exception loading primary geocodecache", e);
				
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does nothing if already open; the log line relies on pages being set by the constructor.
	 */
	public synchronized void open() throws IOException {
		Logger.info("Starting database open(): " + open + " " + pages.length);
		if(open)
			return;
		
		File dbPath = context.getDatabasePath(DB_NAME);
		
		if(dbPath != null && dbPath.exists()) {
	        dbPath.delete();
		}
		
		boolean error = true;
		
		// A forced rebuild clears the cache and sets error false, so the bundled resource is also
		// skipped.
		if(forceRebuild) {
			this.clear();
			error = false;
		} else {
			LengthPrefixedInputStream in = null;
			
			try {
				in = new LengthPrefixedInputStream(context.openFileInput("mradb"));
			} catch(FileNotFoundException e) {
				// No saved database yet; the primary resource is used instead.
			}
			
			// With no saved file, in stays null and error stays true, which sends control to the
			// bundled resource.
			if(in != null) {
				try {
					readDatabase(in);
					
					// Saved data is replaced when the version string is newer than its serial,
					// e.g. version 12 against serial 10. An unparsable version gives -1, which
					// keeps the saved data.
					error = getVersion() > getSerialNumber();
				} catch(Exception e) {
					Logger.error("Error loading property data");
					error = true;
				} finally {
					try { in.close(); } catch(Exception e) {}
				}
			}
		} 
		
		boolean loadRawFile = error;
		
		if(loadRawFile) {
			// If the bundled resource also fails, clear() leaves an empty cache with serial 0.
			if(!loadPrimaryResource()) {
				clear(); //clear and reset the geocodecache.
			} else {
				primaryLoaded = true;
			}
		} else {
			primaryLoaded = false;
		}
		
		// Detail annotations load on every path.
		loadDetailCache();
		
        open = true;
        Logger.info("Finished database open(): " + primaryLoaded + " " + pages.length);
	}
	
	public synchronized void deleteDatabase() throws IOException {
	    Logger.info("Removing property database");
	    
	    // Removes only the saved file; in-memory data and the open flag are untouched.
	    boolean success = context.deleteFile("mradb");
	    
	    Logger.info("Deleted? " + success);
	}
	
	public synchronized void removeDetail(int id18) throws IOException {
		// Only an actual removal marks the detail cache dirty.
		boolean success = detailCache.remove(id18) != null;
		this.detailDirty |= success;
	}
	
	public synchronized void clearDetailCache() {
		// detailDirty is not changed here.
		if(detailCache != null) { detailCache.removeCache(); Logger.info("Detail cache removed successfully"); }
	}
	
	/**
	 * id is a slot number; an empty slot makes this a no-op.
	 */
	public synchronized void removeId(int id) {
		int idraw = BigEndianCodec.readUnsignedMedium(idSlots, id*3);
		
		if(idraw == 0xFFFFFF)
			return;
		
		// Record ids map to byte offsets at 14 bytes each, 1000 per page: record 2503 sits in page
		// 2 at offset 7042.
		int startEntryDex = idraw * 14;
		
		// Offset +3 holds the 4-byte id hash that addRecord stored, which locates the block
		// listing this record.
		byte [] page = this.getPage(BigEndianCodec.readInt(pages[startEntryDex / 14000], (startEntryDex % 14000) + 3));
		
		int entries = BigEndianCodec.readUnsignedShort(page, 4);
		
		for(int i = 0; i < entries; i++) {
			int u = ((i*3)+6);
			int value = BigEndianCodec.readUnsignedMedium(page, u);
			if(value == idraw) {
				// Shifts the remaining bytes left by one entry to close the gap.
				System.arraycopy(page, u+3, page, u, page.length-u-3);
				entries--;
				BigEndianCodec.writeUnsignedShort(entries, page, 4);
			}
		}
		
		BigEndianCodec.writeUnsignedMedium(0xFFFFFF, idSlots, id*3);
		
		//Add the freed record id to the free list, growing the list if needed.
		if(freeList.length <= freeListSize+3) {
			byte [] free = new byte [freeList.length+1200];
			System.arraycopy(freeList, 0, free, 0, freeListSize);
			freeList = free;
		}
		BigEndianCodec.writeUnsignedMedium(idraw, freeList, freeListSize);
		freeListSize += 3;
		
		dirty = true;
	}
	

	/**
	 * Always writes the format 2 header (-1, then 2, then the serial), so readDatabase reads a
	 * 4-byte block count.
	 */
	protected synchronized void writeDatabase(LengthPrefixedWriter out) throws IOException {
		out.write(BigEndianCodec.writeInt(-1,null,0));
		out.write(BigEndianCodec.writeUnsignedShort(2, null, 0));
		out.write(BigEndianCodec.writeInt(serialNumber,null,0));
		out.write(idSlots);
		out.write(BigEndianCodec.writeInt(blockCount,null,0));
		
		//Write each block's header and its used entries only.
		for(int i = 0; i < blockCount; i++) {
			int count = BigEndianCodec.readUnsignedShort(blocks[i], 4);
			
			// Only the header and used entries are written, so a block has no spare room on disk.
			out.write(blocks[i], 0, (count*3)+6);
		}		
		out.write(freeList, 0, freeListSize);
		// The page count is written as 2 bytes, matching readDatabase.
		out.write(BigEndianCodec.writeUnsignedShort(pages.length,null,0));
		
		for(int i = 0; i < pages.length; i++) {
			out.write(pages[i]);
		}
		dirty = false;
	}
	
	
	/**
	 * Returns true only once writeDatabase has finished; an error while closing is logged but
	 * leaves the result unchanged.
	 */
	public synchronized boolean save() {
		LengthPrefixedWriter output = null;
		boolean success = false;
		
		Logger.info("Starting database save(): " + pages.length);
		try {
			output = new LengthPrefixedOutputStream(context.openFileOutput("mradb", Context.MODE_PRIVATE));
			writeDatabase(output);
			
			success = true;
		} catch (FileNotFoundException e) {
			Logger.error("Could not open property database file", e);
		} catch (IOException e) {
			Logger.error("Error writing property database file", e);
		} finally {
			if(output != null)
				try { output.close(); } catch(IOException e) { Logger.error("Error closing property database file", e); }
		}
		
		Logger.info("Finished database save(): " + pages.length + " " + success);
		
		return success;
	}
	
	/**
	 * Returns true without writing when nothing changed.
	 */
	protected synchronized boolean saveDetailCache() {
		if(!detailDirty)
			return true;
		
		ObjectOutputStream out = null;
		
		File filePath = new File(context.getCacheDir(), "mradbdetail");
		boolean rv = true;

		try {
			filePath.delete();
			filePath.createNewFile();
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
			out.writeObject(detailCache);
		} catch (Exception e) {
			rv = false;
		} finally {
			if(out != null)
				try { out.close(); } catch(IOException e) {}
		}
		
		// On failure the in-memory details are replaced by an empty cache, and detailDirty is
		// cleared on both paths.
		if(!rv)
			detailCache = new DetailCache();
		
		detailDirty = false;
		
		return rv;
	}
	
	public synchronized void putDetail(HomeAnnotation annotation) {
		detailDirty = true;
		// Keyed by the annotation's getId18 value, the key getDetail and removeDetail use.
		detailCache.put(annotation.getId18(), annotation);
	}
	
	public final void setSerialNumber(int sn) {
		// Changes memory only and does not set dirty.
		serialNumber = sn;
		Logger.info("setCurrentSerialNumber(): " + serialNumber);
	}
	
	public void setForceRebuild(boolean forceRebuild) {
		this.forceRebuild = forceRebuild;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public boolean isPrimaryLoaded() {
		return primaryLoaded;
	}
	
	/**
	 * Returns -1 if a block for idhash exists. Otherwise it inserts an empty 30-byte block (6-byte
	 * header, room for 8 ids) at its sorted position, keeping blocks ordered for binarySearch, and
	 * returns that index.
	 */
	protected int addSlot(int idhash) {
		int blockIndex = this.binarySearch(idhash);
		if(blockIndex >= 0) {
			return -1;
		} else {
			blockIndex = -blockIndex-1;
		}
		
		// Grows the block array by 100 entries when full.
		if(blockCount == blocks.length) {
			synchronized(this) {
				byte [][] swapBlocks = new byte [blocks.length+100][];
				System.arraycopy(blocks, 0, swapBlocks, 0, blockCount);
				blocks = swapBlocks;
			}
		}
		
		synchronized(this) {
			byte [] newBlock = new byte [30];
			BigEndianCodec.writeInt(idhash, newBlock,0);
			BigEndianCodec.writeUnsignedShort(0, newBlock, 4);
			
			// Shifts the tail right by one to open the insertion slot.
			System.arraycopy(blocks, blockIndex, blocks, blockIndex+1, blockCount - blockIndex);
			blocks[blockIndex] = newBlock; 
			
			blockCount++;
		}
		dirty = true;
		
		return blockIndex;
	}
	
	/**
	 * Writes a 14-byte record: var (3 bytes) at 0, value (4) at 3, lotSize (2) at 7, builtDate (2)
	 * at 9, flags (3) at 11. var is the slot number and value the id hash of the block that lists
	 * the record.
	 */
	public synchronized int addRecord(int var, int value, int lotSize, int builtDate, int flags) {
		//Grab a free id from the freelist.
		int id = this.allocateId();
		
		int startEntryDex = id * 14;
		
		byte [] page = this.pages[startEntryDex / 14000];
		int pageDex = startEntryDex % 14000;
		
		BigEndianCodec.writeUnsignedMedium(var, page, pageDex+0);
		BigEndianCodec.writeInt(value, page, pageDex+3);
		BigEndianCodec.writeUnsignedShort(lotSize, page, pageDex+7);
		BigEndianCodec.writeUnsignedShort(builtDate, page, pageDex+9);
		BigEndianCodec.writeUnsignedMedium(flags, page, pageDex+11);
		
		BigEndianCodec.writeUnsignedMedium(id, idSlots, var*3);
		
		//Find the block for this id hash and double its size while it is full.
		byte [] curBlock = getPage(value);
		int entries = BigEndianCodec.readUnsignedShort(curBlock, 4);
		int maxBlockEntries = (curBlock.length-6) / 3;
		
		// Doubles the block while full: a 30-byte block holds 8 ids, and 60 bytes hold (60-6)/3 =
		// 18.
		while(entries >= maxBlockEntries) {
			int blockIndex = binarySearch(value);
			if(blockIndex < 0)
				blockIndex = addSlot(value);
			
			byte [] newBlock = new byte [blocks[blockIndex].length * 2];
			System.arraycopy(blocks[blockIndex], 0, newBlock, 0, blocks[blockIndex].length);
			blocks[blockIndex] = curBlock = newBlock;
			maxBlockEntries = (curBlock.length-6) / 3;
			
			dirty = true;
		}
		
		//Write the entry then increment the count.
		BigEndianCodec.writeUnsignedMedium(id, curBlock, 6 + (entries * 3));
		BigEndianCodec.writeUnsignedShort(entries+1, curBlock, 4);
		dirty = true;
		
		return id;
	}
	
	/**
	 * Pops the most recently pushed free id, so freed ids are reused first.
	 */
	public int allocateId() {
		if(freeListSize >= 3) {
			freeListSize -= 3;
			return BigEndianCodec.readUnsignedMedium(freeList, freeListSize);
		} else {
			//Allocate a new page of db records..
			synchronized(this) {
				// A new page adds room for 1000 records.
				byte [] newPage = new byte [14000];
				byte [][] swapPages = new byte [pages.length+1][];
				
				System.arraycopy(this.pages, 0, swapPages, 0, pages.length);
				swapPages[pages.length] = newPage;
				
				pages = swapPages;
				
				//ensure that the free list can hold the ids of a whole page.
				if(freeList.length < 3000)
					freeList = new byte [3000];
				
				//push the id's from that page onto the free list.
				int idBase = (pages.length-1) * 1000;
				// Ids are pushed in ascending order, so the highest comes out first: the first
				// page pushes 0 to 999 and 999 is returned.
				for(int i = 0; i < 1000; i++) {
					BigEndianCodec.writeUnsignedMedium(idBase,freeList,freeListSize);
					idBase++;
					freeListSize += 3;
				}
				
				dirty = true;
			}
		}
		
		// The recursive call now finds ids on the free list and pops one.
		return allocateId();
	}
	
	/**
	 * Resets slots, pages, blocks and the free list count; the detail cache, open state and the
	 * freeList array itself are kept.
	 */
	public synchronized void clear() {
		Logger.info("blankSlate() was called");
		
		serialNumber = 0;
		// 0xFF in every byte makes each 3-byte slot 0xFFFFFF, the empty marker.
		Arrays.fill(idSlots, (byte)0xFF);
		pages = new byte [0][];
		
		blockCount = 0;
		blocks = new byte [1000][];
		
		freeListSize = 0;
		
		dirty = false;
	}
	
	/**
	 * dirty is cleared after save() even when save() returned false.
	 */
	public synchronized void close() throws IOException {
		if(!open)
			return;
		
		if(this.isDirty()) {
			save();
			setDirty(false);
		}
		
		if(this.isDetailDirty()) {
			saveDetailCache();
		}
		
		open = false;
	}
	
	public final int getActiveOrSoldBits() {
		return activeOrSoldBits;
	}
	
	public final int getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Parses the version string resource once; on failure it stays -1 and parsing is tried again
	 * next call.
	 */
	protected int getVersion() {
		if(version == -1) {
			try {
				Logger.info("geocodecache_version: " + Integer.parseInt(context.getString(StringIds.geocodecacheVersion)));
				
				version = Integer.parseInt(context.getString(StringIds.geocodecacheVersion));
			} catch(Exception e) {
			}
		}
		
		return version;
	}
	
	public final synchronized HomeAnnotation getDetail(int pid) {
		HomeAnnotation rv = detailCache.get(pid);
		
		return rv;
	}
	
	public final int getIdBits() {
		return idBits;
	}
	
	/**
	 * Returns the packed id of each 1/32-degree sub-cell inside the region that has a block.
	 * Example: lat 37.25 to 37.5 and lng -122.5 to -122.25 lie in one degree cell, with lat
	 * buckets 8..16 and lng buckets 16..24, so 81 ids are checked.
	 */
	protected List<Integer> idsInRegion(CoordinateRegion region) {
		List<Integer> intersectingCells = new ArrayList<Integer>();
		
		double minLat = region.getMinLatitude(), minLng = region.getMinLongitude();
		double maxLat = region.getMaxLatitude(), maxLng = region.getMaxLongitude();
		
		int minLatFloor = (int) Math.floor(minLat), minLngFloor = (int) Math.floor(minLng);
		int maxLatFloor = (int) Math.floor(maxLat), maxLngFloor = (int) Math.floor(maxLng);
		
		for(int latFloor = minLatFloor; latFloor <= maxLatFloor; latFloor++) {
			for(int j = minLngFloor; j <= maxLngFloor; j++) {
				int cell = cellKey(latFloor, j);
				// Rows and columns away from the region edges cover all buckets 0..31.
				int fractionStart = 0;
				int fractionStartLat = 0;
				int fractionEnd = 0x1F;
				int fractionEndLat = 0x1F;
				
				if(latFloor == minLatFloor)
					fractionStartLat = (fractionBits(minLat) & 0xFFFFF800) >> 11;
				if(latFloor == maxLatFloor)
					fractionEndLat = (fractionBits(maxLat) & 0xFFFFF800) >> 11;
				if(j == minLngFloor)
					fractionStart = (fractionBits(minLng) & 0xFFFFF800) >> 11;				
				if(j == maxLngFloor)
					fractionEnd = (fractionBits(maxLng) & 0xFFFFF800) >> 11;				
				
				for(int m = fractionStartLat; m <= fractionEndLat; m++) {
					// Skips bucket 32, which fractionBits rounding can produce.
					if((m & 0x1F) != m)
						continue;
					for(int k = fractionStart; k <= fractionEnd; k++) {
						if((k & 0x1F) != k)
							continue;
						
						// Same layout as packId.
						int id = cell | (k << 16) | (m << 21);
						if(this.containsId(id)) {
							intersectingCells.add(id);
						}
					}
				}
			}
		}
		
		return intersectingCells;
	}
	
	/**
	 * Returns the block for idhash, adding an empty one and setting dirty when missing, so a plain
	 * lookup can grow the table.
	 */
	public byte [] getPage(int idhash) {
		int blockIndex = this.binarySearch(idhash);
		if(blockIndex < 0) {
			blockIndex = this.addSlot(idhash);
		}
		
		return blocks[blockIndex];
	}
	
	/**
	 * Raw 14000-byte page of 1000 records.
	 */
	public final byte [] getPageBytes(int pageDex) {
		return pages[pageDex];
	}
	
	/**
	 * Returns the occupied-slot count and the XOR of the occupied slot numbers masked to idBits;
	 * slots 3 and 5 occupied give {2, 6}.
	 */
	public int [] computeStats() {
		int count = this.idSlots.length/3;
		int recordCount = 0, idi = 0;
		
		for(int i = 0; i < count; i++) {
			int raw = BigEndianCodec.readUnsignedMedium(idSlots, i*3);
			
			if(raw != 0xFFFFFF) {
				recordCount++;
				idi ^= i;
			}
		}
		
		return new int [] { recordCount, idi & ((1<<idBits)-1) };
	}
	
	public final int getRangesEncodedBits() {
		return rangesEncodedBits;
	}
	
	public boolean isDetailDirty() {
		return detailDirty;
	}
	
	public final boolean hasFeatured() {
		return hasFeatured;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public final boolean isOpenHouseOption() {
		return openHouseOption;
	}
	
	/**
	 * Compares the leading 4-byte ids of the first blockCount blocks as signed ints. It returns
	 * the index, or -(insertion point + 1) when absent, as Arrays.binarySearch does.
	 */
	protected int binarySearch(int key) {
		int low = 0, high = blockCount - 1;		
		
		while(low <= high) {
			int mid = (low + high) >>> 1;
			int keyBlock = BigEndianCodec.readInt(blocks[mid],0);
				
			if(keyBlock < key)
				low = mid+1;
			else if(keyBlock > key)
				high = mid-1;
			else
				return mid;
		}
		
		return -(low+1);
	}
	
	/**
	 * Reallocates the slot table and clears everything, so calling it after open() discards loaded
	 * data.
	 */
	public synchronized void applyConfig(BrandConfig config) {
		idBits = config.getInt("mraIdBits");
		openHouseOption = config.getBoolean("mraSearchCriteriaOpenHouseOption");
		rangesEncodedBits = config.getInt("mraRangesEncodedBits");
		activeOrSoldBits = config.getInt("mraActiveOrSoldBits");
		hasFeatured = config.getBoolean("mraHasFeatured");
		
		tableSize = 1 << idBits;
		idSlots  = new byte [tableSize * 3];
		freeList = new byte [0];
		
		clear();
	}
	
	/**
	 * True only when a block with exactly this packed id exists.
	 */
	protected boolean containsId(int idhash) {		
		return binarySearch(idhash) >= 0;
	}
}
