/*
 * Picks the next word from a static JSON word bank. The bank holds an "all" array of buckets; each
 * bucket has a "bucket" array of word objects, and each word object has a text per language and an
 * "img" array. init parses the bank. getNextWord either repeats the last word when the turn was
 * not completed, or picks an unshown index by random choice, neighbour probing and then a linear
 * scan. It fills a Word with the lowercased text for the locale, a space-free copy and the image
 * list. maxBucketValue and getImagesInBucket read the same structure.
 */
package in.mellavo.guessup_emoji;

import android.util.Log;
import android.util.SparseIntArray;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Words {
    /**
     * An id of -1 means no word could be produced.
     */
    public class Word{
        public int id;
        public String word;
        public String wordWithoutSpace;
        public JSONArray images;
    }

    public static JSONObject wBank = null;

    /**
     * The keys of shown are word indices within the bucket; a lookup that returns -1 means that
     * index has not been shown yet.
     */
    public Word getNextWord(int bucketId, SparseIntArray shown, boolean lastTurnCompleted, int lastWordId, String locale) {
        Word nextW = new Word();
        nextW.id = -1;

        if(wBank == null) {
            Log.e("guessup_emoji", "Word bank not initialized.");
            return nextW;
        }

        int nextWordId = 0;

        try {
            // In bucket 0, while index 0 has not been shown, word 0 is forced as the next word
            // regardless of the caller's arguments.
            if(bucketId == 0){
                if (shown.get(0,-1)==-1) {
                    lastTurnCompleted = false;
                    lastWordId = 0;
                }
            }
            JSONArray all = wBank.getJSONArray("all");
            JSONArray words = all.getJSONObject(bucketId).getJSONArray("bucket");

            if(!lastTurnCompleted) {
                nextWordId = lastWordId;
            }
            else {
                int numWordsInBucket = words.length();
                boolean newWFound = false;
                int tempId, wId = -1;

                // Up to two random starting points are tried before falling back to a full scan.
                for(int numTries = 0; !newWFound && numTries < 2 ; ++numTries)
                {
                    tempId = Util.getRandomIntInRange(0, numWordsInBucket);
                    // Rerolls so the second try does not repeat the first index, unless the bucket
                    // has only one word.
                    while(wId == tempId && numWordsInBucket > 1)
                        tempId = Util.getRandomIntInRange(0, numWordsInBucket);
                    wId = tempId;
			
				/* if this word is found to have been shown in the past */
                    if(shown.get(wId, -1) != -1)
                    {
                        // Probes at offsets 1, 2, 4, 8, and so on, checking below before above,
                        // while wId stays fixed until a free index is found. Example: in a bucket
                        // of 10 with index 5 shown, it checks 4, 6, 3, 7, 1, 9 and then stops at
                        // jump 16. Only power-of-two offsets are covered, which is why the scan
                        // below is kept.
                        int jump = 1;
                        while(jump < numWordsInBucket && !newWFound)
                        {
                            tempId = wId - jump;
                            if(tempId >= 0 && shown.get(tempId, -1) == -1)
                            {
                                wId = tempId;
                                newWFound = true;
                            }
                            if(!newWFound)
                            {
                                tempId = wId + jump;
                                if(tempId < numWordsInBucket && shown.get(tempId, -1) == -1)
                                {
                                    wId = tempId;
                                    newWFound = true;
                                }
                            }
                            jump = jump * 2;
                        }
                    }
                    else
                        newWFound = true;
                }

                // Takes the lowest unshown index.
                if(!newWFound)
                {
                    for(int i = 0; i < numWordsInBucket; ++i)
                    {
                        if(shown.get(i, -1) == -1)
                        {
                            wId = i;
                            newWFound= true;
                            break;
                        }
                    }
                    // If every index has been shown, wId keeps the last random pick, and that
                    // already-shown word is returned.
                    if(!newWFound)
                        Log.e("guessup_emoji", "Sequential search for new word failed. This should never happen!");
                }

                nextWordId = wId;
            }
            try {
                JSONObject word = words.getJSONObject(nextWordId);
                nextW.id = nextWordId;
                // "fr", "de", "es" and "pt" read keys "f", "g", "s" and "p" respectively; any
                // other locale reads "w" and lowercases it with English rules.
                if (locale.equals("fr")){
                    nextW.word = word.getString("f").toLowerCase(Locale.FRENCH);
                }
                else if(locale.equals("de")){
                    nextW.word = word.getString("g").toLowerCase(Locale.GERMAN);
                }
                else if(locale.equals("es")){
                    Locale spanish = new Locale("es");
                    nextW.word = word.getString("s").toLowerCase(spanish);
                }
                else if(locale.equals("pt")){
                    Locale portuguese = new Locale("pt");
                    nextW.word = word.getString("p").toLowerCase(portuguese);
                }
                else {
                    nextW.word = word.getString("w").toLowerCase(Locale.ENGLISH);
                }
                // Only space characters are removed; other whitespace stays.
                nextW.wordWithoutSpace = nextW.word.replaceAll(" ", "");
                nextW.images = word.getJSONArray("img");
            } catch (Exception e) {
                Track track = Track.get();
                Track.trackCounter("crash", "word_init", e.getMessage(), "", "", "", "", "", "");
                track.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nextW;
    }

    public static void init(String words) {
        try {
            wBank = new JSONObject(words);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of buckets, or 100000 when the bank is missing or has no "all" array.
     */
    public static int maxBucketValue() {
        if(wBank != null) {
            try {
                return wBank.getJSONArray("all").length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 100000; // Fallback when the word bank is unavailable
    }

    /**
     * Collects the image names of every word in the bucket as keys mapped to true, so a name used
     * by several words appears once. A null bank or a bad bucket id is caught, and whatever was
     * gathered so far is returned, which is an empty object if nothing was read.
     */
    public static JSONObject getImagesInBucket(int bucketId) {
        JSONObject imageList = new JSONObject();

        try {
            JSONArray all = wBank.getJSONArray("all");
            JSONArray words = all.getJSONObject(bucketId).getJSONArray("bucket");
            int numWordsInBucket = words.length();

            for(int i = 0; i < numWordsInBucket; ++i) {
                JSONArray images = words.getJSONObject(i).getJSONArray("img");
                int numImages = images.length();
                for(int j = 0; j < numImages; ++j) {
                    imageList.put(images.getString(j), true);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return imageList;
    }
}
