import java.util.Vector;

/**
 * This is an implementation of the Unicode Bidirectional Algorithm.
 */
public final class BidiAlgorithm
{
    private char[] chars;
    private int start;
    private byte[] embeddingLevels;
    private int offset;
    private int length;
    private int flags;
    private int paragraphLevel;

    private byte[] types;
    private byte[] levels;
    private Vector removedIndices;
    private int[] runStarts;
    private int resultFlags;

    /**
     * Create a Bidi from the given paragraph of text and base direction.
     *
     * @param paragraph a paragraph of text
     * @param flags a collection of flags that govern the algorithm's operation; recognized values are
     * -2 (default left to right),
     * -1 (default right to left),
     * 0 (left to right), and
     * 1 (right to left)
     */
    public BidiAlgorithm(String paragraph, int flags)
    {
        // Only the four documented values are accepted. Anything else throws before any work is
        // done.
        if (flags != -2
            && flags != -1
            && flags != 0
            && flags != 1) {
            throw new IllegalArgumentException("unrecognized 'flags' argument: " + flags);
        }
		
        chars = paragraph.toCharArray();
        start = 0;
        // Always null when built by this constructor, so the per-character embedding branch in
        // resolveExplicitLevels does not run.
        embeddingLevels = null;
        offset = 0;
        length = paragraph.length();
        this.flags = flags;
        runAlgorithm();
    }

    //
    // implementation
    //

    /**
     * Assign initial types to characters.
     */
    private void initTypes()
    {
        byte[] charTypes = new byte[length];
		
        for (int i = 0; i < length; ++i) {
            charTypes[i] = CharByteUtil.getDirectionality(chars[start + i]);
        }
        this.types = charTypes;
    }
	
    /**
     * Find and return the paragraph level for a text, based on rules P2-P3.
     * An explicit direction in the flags is returned as is. Otherwise the
     * first character of type 0 gives 0 and the first of type 1 or 2 gives 1.
     * If there is none, the default direction in the flags decides.
     *
     * @return     the paragraph level
     */
    private int determineParagraphLevel()
    {
        if (flags == 0
            || flags == 1)
            return flags;

        for (int i = 0; i < length; ++i) {
            byte t = types[i];
            if (t == 0)
                return 0;
            if (t == 1
                         || t == 2)
                return 1;
        }
        if (flags == -2)
            return 0;

        return 1;
    }

    /**
     * Resolve explicit embedding levels and remove the embedding markers.
     */
    private void resolveExplicitLevels()
    {
        levels = new byte[length];
        int blockOverride = -1;
        byte level = (byte)paragraphLevel;
        // Embedding levels stay below 62, and each push raises the level by at least one, so 62
        // slots cannot overflow.
        byte[] levelStack = new byte[62];

        int stackTop = 0;
        for (int i = 0; i < length; ++i) {
            if (embeddingLevels != null
                && embeddingLevels[offset + i] != 0) {
                level = embeddingLevels[offset + i];
                if (level < 0) {
                    // A negative entry means an override at the level's magnitude, and its parity
                    // picks the direction.
                    blockOverride = ((level = (byte)-level) % 2 == 0) ? 0 : 1;
                } else {
                    blockOverride = -1;
                }
                continue;
            }

            boolean isMarker = false;
			byte type = -1;
            switch (types[i]) {
            // LRE and LRO fall through into the RLx case with isMarker set, so both cases share
            // the push code below.
            case 14: case 15:		// LRE or LRO
				isMarker = true;
				
			case 16: case 17:		// RLE or RLO
                byte newLevel;
                if (isMarker) {
                    // The next even level for LRx and the next odd level for RLx. From level 1,
                    // LRx gives 2 and RLx gives 3. From level 2, LRx gives 4 and RLx gives 3.
                    newLevel = (byte)((level & ~1) + 2);
                } else {
                    newLevel = (byte)((level + 1) | 1);
                }
				
                // An embedding that would reach 62 is ignored, but the character is still removed
                // as a marker.
                if (newLevel < 62) {
                    if (blockOverride != -1) {
                        // Bit 0x80 records on the stack that an override was active. The byte is
                        // then negative, and that is what the saved < 0 test below relies on.
                        level = (byte)(level | 0x80);
                    }
                    levelStack[stackTop++] = level;
                    level = newLevel;
					
                    if (types[i] == 15) {
                        blockOverride = 0;
                    } else if (types[i] == 17) {
                        blockOverride = 1;
                    } else {
                        blockOverride = -1;
                    }
                }
                isMarker = true;
                break;
			
            case 18:		// PDF
                isMarker = true;
                // A PDF with nothing to close is ignored but still removed.
                if (stackTop == 0)
                    break;
					
                byte saved = levelStack[--stackTop];
                level = (byte)(saved & 0x7f);
                if (saved < 0) {
                    blockOverride = (saved & 1) == 0 ? 0 : 1; // ltr if even, rtl if odd
                } else {
                    blockOverride = -1;
                }
                break;
			
            default:
                // Inside an override every ordinary character takes the override direction, 0 or
                // 1.
                if (blockOverride != -1) {
                    type = (byte)blockOverride;
                }  
            }
            levels[i] = level;
            if (isMarker) {
                if (removedIndices == null) {
                    removedIndices = new Vector();
                }
                removedIndices.addElement(new Integer(i));
            } else if (type != -1) {
                types[i] = type;
            }

        }

        //
        // compact 'levels' and 'types' by squeezing out those
        // that corresponded to RLx, LRx, and PDF (as listed in
        // 'removedIndices')
        //
		
        if (removedIndices == null)
            return;

        // Removes marker entries in place. With length 5 and markers at 1 and 3, the blocks [0,1),
        // [2,3) and [4,5) move to 0, 1 and 2, and length becomes 3. Only the first length entries
        // stay meaningful.
        int n = 0;
        int p = 0;
        int q = 0;
        int m = removedIndices.size();
        for (int i = 0; i <= m; ++i) {
            int r = (i == m) ? length : ((Integer)removedIndices.elementAt(i)).intValue();
            n = r - q;
            System.arraycopy(levels, q, levels, p, n);
            System.arraycopy(types, q, types, p, n);
            p += n;
            q = r + 1;
        }
        length -= removedIndices.size();
    }

    /**
     * Compute the start positions of the <i>runs</i> of characters with the
     * same level, starting from the paragraph level.
     */
    private void computeRuns()
    {
        // Counts level changes starting from the paragraph level. When the first level differs
        // from it, run 0 is empty (it starts and ends at 0).
        int runCount = 0;
        int lastLevel = paragraphLevel;
        for (int i = 0; i < length; ++i) {
            if (levels[i] != lastLevel) {
                ++runCount;
                lastLevel = levels[i];
            }
        }

        // The array is reused when the run count is unchanged.
        if (runStarts == null || runStarts.length != runCount + 1) {
            runStarts = new int[runCount + 1];
        }

        int currentRun = 0;
        int currentStart = 0;

        lastLevel = paragraphLevel;
        for (int i = 0; i < length; ++i) {
            if (levels[i] != lastLevel) {
                runStarts[currentRun++] = currentStart;
                currentStart = i;
                lastLevel = levels[i];
            }
        }
        runStarts[currentRun] = currentStart;
    }

    /**
     * 3.3.3 Resolving Weak Types
     */
    private void resolveWeakTypes()
    {
        int runCount = runCount();
        int preSos = paragraphLevel;
        for (int run = 0; run < runCount; ++run) {
            int start = runStart(run);
            int limit = runEnd(run);
            int level = runLevel(run);
            // The start-of-run type is the direction of the higher of the previous run's level and
            // this run's level.
            byte prevType = (byte)(Math.max(preSos, level) % 2 == 0 ? 0 : 1);

            int nextLevel = (run == runCount - 1)
                              ? paragraphLevel : runLevel(run + 1);
            byte eosType = (byte)(Math.max(level, nextLevel) % 2 == 0 ? 0 : 1);

            byte nextType;
            byte lastType = prevType;
            for (int i = start; i < limit; ++i) {
                // This is the next character's type, or the boundary type at the end of the run.
                nextType = (i == limit - 1) ? eosType : this.types[i + 1];

                //  w1.  NSM
                //  ---------------------------------------------------
                //  Examine each non spacing mark (NSM) in the level run, and
                //  change the type of the NSM to the type of the previous
                //  character. If the NSM is at the start of the level run,
                //  it will get the type of sor.
                if (this.types[i] == 8)
                    this.types[i] = prevType;

                //  w2.  EN & AL -> AN
                //  --------------------------------------------------
                //  Search backward from each instance of a European number
                //  until the first strong type (R, L, or sor) is found.  If an
                //  AL is found, change the type of the European number to
                //  Arabic number.
                if (this.types[i] == 3) {
                    // lastType is the last strong type seen in this run. It starts as the run's
                    // start-of-run type.
                    if (lastType == 2)
                        this.types[i] = 6;
                } else if (this.types[i] == 0
                         || this.types[i] == 1
                         || this.types[i] == 2) {
                    lastType = this.types[i];
                }
                //  w3.  AL -> R
                if (this.types[i] == 2)
                    this.types[i] = 1;

                //  w4.  ES & CS between two EN -> EN
                //          CS between two AN -> AN
                //  ---------------------------------------------------------
                //  Compare the previous and the next type of each separator.
                if (prevType == 3 && nextType == 3) {
                    if (this.types[i] == 4
                       || this.types[i] == 7) {
                        this.types[i] = nextType;
                    }
                } else if (prevType == 6 && nextType == 6) {
                    if (this.types[i] == 7)
                        this.types[i] = nextType;
                }

                //  w5.  ET's next to E are changed to EN
                //  ------------------------------------------------------
                //  Check each local run for ETs that are adjacent to EN.
                //  The entire sequence of E + ET will then be changed to
                //  all E's.
                if (this.types[i] == 5
                    || this.types[i] == 9) {
                    // An ET directly after an EN becomes EN. Otherwise, if a whole sequence of
                    // them is followed by an EN, the entire sequence becomes EN.
                    if (prevType == 3) {
                        this.types[i] = prevType;
                    } else {
                        int j;
                        for (j = i + 1;
                                 j < limit && (this.types[j] == 5
                                               || this.types[j] == 9);
                                 ++j) {
                            // do nothing
                        }
						
                        if (j < limit && this.types[j] == 3) {
                            for (int k = i; k < j; ++k) {
                                this.types[k] = 3;
                            }
                        }
                    }
                }

                //  w6.  remaining separators and terminators -> ON
                //  ----------------------------------------------------------
                //  All remaining separators and terminators will now be
                //  changed to other neutrals.
                if (this.types[i] == 4
                    || this.types[i] == 5
                    || this.types[i] == 7
                    || this.types[i] == 9) {
                    this.types[i] = 13;
                }

                //  w7.  Set the directionality of EN's.  If prev type is an EN
                //       and implied directionality (as in 'lastFoundType') is L,
                //       change the EN type to L.
                //  ----------------------------------------------------------
                if (lastType == 0
                    && this.types[i] == 3) {
                    this.types[i] = lastType;
                }

                // The resolved type becomes the previous type for the next character.
                prevType = this.types[i];
            }
            preSos = level;
        }
    }

    /**
     * 3.3.4 Resolving Neutral Types
     */
    private void resolveNeutralTypes()
    {
        int runCount = runCount();
        int preSos = paragraphLevel;
		
        for (int run = 0; run < runCount; ++run) {
            int start = runStart(run);
            int limit = runEnd(run);
            int level = runLevel(run);
            int sosDir = level % 2 == 0 ? 0 : 1;
            int prevDir = Math.max(preSos, level) % 2 == 0 ? 0 : 1;
			
            int nextLevel = (run == runCount - 1)
                                   ? paragraphLevel : runLevel(run + 1);
            int eosDir = Math.max(level, nextLevel) % 2 == 0 ? 0 : 1;
			
            int lastDir = prevDir;
            int neutralStart = -1;
            // The loop runs one step past the run, using the end-of-run direction, so trailing
            // neutrals are resolved too.
            for (int i = start; i <= limit; ++i) {
                byte currentType;
                int dir = -1;
                if (i == limit) {
                    currentType = (byte)eosDir;
                } else {
                    currentType = this.types[i];
                }
                switch (currentType) {
                case 0:		// L
                    dir = 0;
                    break;
                case 1: // R
                // EN and AN count as right-to-left when resolving neutrals.
                case 3:        // EN
                case 6:       // AN
                    dir = 1;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (neutralStart == -1) {
                        neutralStart = i;
                    }
                    break;
                default:
                    break;
                }
                if (dir != -1) {
                    if (neutralStart != -1) {
                        // Neutrals between two equal directions take that direction. Otherwise
                        // they take the run's own level direction. For example, L N N L gives L,
                        // and R N L gives the embedding direction.
                        int neutralLevel = lastDir == dir ? lastDir : sosDir;
                        for (int j = neutralStart; j < i; ++j) {
                            this.types[j] = (byte)neutralLevel;
                        }
                    }
                    lastDir = dir;
                    neutralStart = -1;
                }
            }
            preSos = level;
        }
    }

    /**
     * 3.3.5 Resolving Implicit Levels
     */
    private void resolveImplicitLevels()
    {
        for (int i = 0; i < length; ++i) {
            // On an even level, R adds 1 and AN or EN add 2. On an odd level, L, AN and EN add 1.
            // For example, EN at level 0 becomes 2.
            if ((this.levels[i] & 1) == 0) {
                if (this.types[i] == 1)
                    ++this.levels[i];
                else if (this.types[i] == 6
                           || this.types[i] == 3)
                    this.levels[i] += 2;
            } else {
                if (this.types[i] == 0
                    || this.types[i] == 6
                    || this.types[i] == 3)
                    ++this.levels[i];
            }
            // Bit 0 records an even level and bit 1 an odd level.
            this.resultFlags |= 1 << (this.levels[i] & 1);
        }
        this.resultFlags |= 1 << this.paragraphLevel;
    }
	
	/**
	 * Restore the positions of the removed embedding markers, giving each
	 * the higher level of its neighbours.
	 */	
	private void restoreMarkers() {		
		//we are walking backwards to ensure we don't overwrite the data we're trying to read
        if (this.removedIndices == null)
            return;
		
        int newLength = length;
        int cmp = this.levels.length;

        // Walks from the last marker backward, moving each block after a marker to its original
        // place, so no entry is overwritten before it is moved.
        for (int i = removedIndices.size()-1; i >= 0; i--) {
            int removedIndex = ((Integer)removedIndices.elementAt(i)).intValue();
            int len = cmp - removedIndex - 1;
			
			cmp = removedIndex;
			
			int offset = newLength - len;
			newLength -= len;
			
            if (removedIndex + 1 < this.levels.length) System.arraycopy(this.levels, offset, this.levels, removedIndex + 1, len);	
			
			// At either end of the text, the paragraph level stands in for a missing neighbour.
			int lastLevel = cmp == (this.levels.length - 1) ? this.paragraphLevel : levels[cmp+1];
			int firstLevel = offset == 0 ? this.paragraphLevel : levels[offset - 1];		
			levels[cmp] = (byte)Math.max(firstLevel, lastLevel);
        }	
		
		// length is back to the full text length, marker positions included.
		length = this.levels.length;		
    }	
	
    private void runAlgorithm()
    {
		this.initTypes();            			
		this.paragraphLevel = this.determineParagraphLevel();	
		this.resolveExplicitLevels();
		this.computeRuns();        
		this.resolveWeakTypes();  
		this.resolveNeutralTypes();        
		this.resolveImplicitLevels(); 
		// Types are dropped here because restoring marker positions only rebuilds levels.
		this.types = null;
		this.restoreMarkers();
		// Runs are recomputed over the restored full-length levels.
		this.computeRuns(); 
    }

    /**
     * Return the level of the character at a given position in the text.
     * Positions outside the text get the paragraph level.
     *
     * @param  offset the character's position in the text
     * @return the Bidi level for that text position
     */
    public final int getLevel(int offset)
    {
        // Positions outside the text get the paragraph level.
        if (offset < 0 || offset >= this.length) {
            return (this.paragraphLevel);
        }
        return this.levels[offset];
    }

    //
    // internal accessors
    //

    private int runCount()
    {
        return this.runStarts.length;
    }

    private int runLevel(int run)
    {
        return this.levels[this.runStarts[run]];
    }

    private int runEnd(int run)
    {
        return (run == this.runStarts.length - 1) ? this.length : this.runStarts[run + 1];
    }

    private int runStart(int run)
    {
        return this.runStarts[run];
    }

    public final String toString()
    {
        return "Bidi";
    }

    /**
     * Reorder the objects in an array into visual order based on their levels.
     *
     * @param levels the levels in the 'lines'
     * @param levelOffset the position of the first level in 'levels'
     * @param lineObjs the objects that represent the 'lines'
     * that the levels are referring to
     * @param objNos the position of the first object in 'lineObjs'
     * @param count the number of line object positions
     */
    public static void reorder(byte[] levels, int levelOffset, Object[] lineObjs, int objNos, int count)
    {
		// Works on a copy of the levels so the caller's array is untouched. The copy is permuted
		// together with the objects so later passes see the moved levels.
		byte[] lineLevels = new byte[count];
		int maxLevel = 0;
		int minOddLevel = 63;

		for (int i = 0; i < count; ++i) {
			lineLevels[i] = levels[levelOffset + i];
			maxLevel = Math.max(lineLevels[i], maxLevel);
			if (lineLevels[i] % 2 != 0) {
				minOddLevel = Math.min(minOddLevel, lineLevels[i]);
			}
		}

		// From the highest level down to the lowest odd level, every maximal sequence at or above
		// the current level is reversed. Levels [0,1,1,2] on objects a,b,c,d end as a,d,c,b. If
		// all levels are even, minOddLevel keeps 63 and nothing is reversed.
		for (int level = maxLevel; level >= minOddLevel; level--) {
			for (int start = 0; start < count; ++start) {
				while (start < count && lineLevels[start] < level){
					start++;
				}
				if (start == count) {
					break;
				}

				int end = start + 1;
				while (end < count && lineLevels[end] >= level) {
					end++;
				}

				for (int j = 0; j < (end - start) / 2; j++) {
					byte b = lineLevels[end-j-1];
					lineLevels[end-j-1] = lineLevels[start+j];
					lineLevels[start+j] = b;

					Object obj = lineObjs[objNos+end-j-1];

					lineObjs[objNos+end-j-1]  = lineObjs[objNos+start+j];
					lineObjs[objNos+start+j] =  obj;
				}
				// The character at end is below the current level, so the ++start of the loop can
				// skip it.
				start = end;
			}
		}
	}
}
