package com.jalnenor.chemistry.MolCT;

import com.jalnenor.lego.messages.Msg;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the cycles of a molecule by depth-first search. Every cycle is stored in one normalized
 * atom order, so the same ring reached from different starts or directions compares equal position
 * by position.
 */
public class CycleManager {
    /**
     * Upper bound on stored cycles. storeCycle throws once the list holds more than this, which
     * bounds the second-pass enumeration.
     */
    public static int MAX_CYCLES = 100000;
    public static int IGNORED_CYCLE_SIZE = 22;
    
    private MolCT_t mol;                // molecule for which the ring perception is needed
    private List<MolCycle> cycles = new ArrayList<MolCycle>();   // all found cycles in a molecule  
    private int ignored = 0;            // ignored cycles 
    
    // number of cycles found in the first pass, -1 until computed
    int num_ring_closures;
    
    // "not ring atoms": atoms not contained in any cycle of the first pass
    private BitSet nras = null;
    boolean check_for_duplicates = true; // if true, duplicates are rejected when stored, otherwise removed after sorting
     
    /**
     * Inner class that represents a MolCycle
     */
    public class MolCycle {
    	
    	public short[] cycle;		// the array of atom indeces in the ring 

        /**
         *  dummy cycle (cycle = null) default size = 0
         */
        MolCycle(){
        	cycle = null;
        }
        
        /**
         * create new MolCycle object in normalized order: starting at the lowest atom index
         * and continuing towards its lower neighbor
         * @param start_index - position in track at which the cycle starts
         * @param cur_pos - current length of a cycle = index of current atom
         * @param track - visited atom nums in array 
         */
        MolCycle(int start_index, int cur_pos, short[] track){    
        	// 1) copy the cycle part of the track and find the position of the lowest atom
        	short[] tcycle = new short[cur_pos - start_index + 1];
	    	
	    	// Position of the lowest atom within tcycle. tcycle[0] is written before the first
	    	// comparison, so starting at 0 is valid.
	    	int min_index = 0;			
	    	
			for (int i = start_index; i <= cur_pos; i++) {
				tcycle[i - start_index] = track[i];
				// find lowest atom
				if (track[i] < tcycle[min_index])
					min_index = i - start_index;
			}
			
			// 2) copy starting at the lowest atom, going in the direction
			//    of its lower neighbor
			cycle = new short[cur_pos - start_index + 1];
			
			// cycle must be allocated before this line, because leftIndex and rightIndex wrap
			// using size(), which reads cycle.length. Example: track part [5, 2, 7, 3] has its
			// lowest atom 2 at position 1, with neighbors 5 and 7. The walk goes left and gives
			// [2, 5, 3, 7].
			boolean left = (tcycle[leftIndex(min_index)] < tcycle[rightIndex(min_index)]);
			int index = min_index;
			for (int i=0; i < cycle.length; i++) {
				cycle[i] = tcycle[index];
				// take next index
				index = (left) ? leftIndex(index) : rightIndex(index);
			}
			
    	}  // end MolCycle constructor
 	 
	    //=========================================================================
	    // access utility methods of MolCycle objects
	    //=========================================================================
	
    	/**
    	 * @return the size of the current MolCycle
    	 */
    	public int size() {
    		// The dummy cycle reports size 0, so it equals no stored cycle, since a stored cycle
    		// always holds at least one atom.
    		return cycle == null ? 0 : cycle.length;
    	}
    	
    	/**
    	 * @return an array of atom indeces, representing the current MolCycle
    	 */
    	final public short[] indexArray() {
    		return cycle;
    	}    	
    	
    	/**
    	 * @param m - another MolCycle
    	 * @return true if this MolCycle and m are equal
    	 */
    	public boolean equals(MolCycle m) { 
    		// Comparing position by position is enough only because both cycles are normalized.
    		// This overloads rather than overrides Object.equals, so List.contains and similar
    		// methods do not use it.
    		if (size()!=m.size()) return false;
    		for (int i=0; i<size(); i++) {
    			if (cycle[i]!=m.cycle[i]) return false;
    		}
    		return true;
    	}
    	
    	/**
    	 * 
    	 * @param index - the number of the atom
    	 * @return true if the current MolCycle contains the atom with number = index 
    	 */
    	public boolean contains(int index) {
    		for (int i=0; i<cycle.length; i++) 
    			if (index==cycle[i]) {
    				return true;
    			}
    		return false;
    	}
    	
    	/**
    	 * 
    	 * @param index - where to start the look-up
    	 * @return leftIndex (index-1) in the current cycle[]
    	 */
    	private int leftIndex(int index) {
    		// Wraps around: the left of position 0 is the last position.
    		if (index > 0)
    			return index - 1;
    		else 
    			return size() - 1;	
    	}
    	
    	/**
    	 * 
    	 * @param index - where to start the look-up
    	 * @return rightIndex (index+1) in the current cycle[]
    	 */
    	private int rightIndex(int index) {
    		if (index < (size() - 1))
    			return index + 1;
    		else 
    			return 0;	
    	}	
    	
    	/**
    	 * Finds the ring member following i2 when going from i1 over i2
    	 * 
    	 * @param i1
    	 * @param i2
    	 * @return the atom after i2 on the side away from i1, or -1 if i1, i2 are not neighbors in this ring
    	 */
    	public int getConnectedNeighbor(int i1, int i2){
    		// Uses the first occurrence of i1 that has i2 as a ring neighbor. Example: in [2, 5,
    		// 3, 7], i1 = 2 with i2 = 5 gives 3, and i1 = 2 with i2 = 7 also gives 3.
    		for (int i=0; i<size(); i++){
    			if (cycle[i]==i1){
    				int left_i = leftIndex(i);
    				if (cycle[left_i]==i2) 
    					return cycle[leftIndex(left_i)];
    				int right_i = rightIndex(i);
    				if (cycle[right_i]==i2) 
    					return cycle[rightIndex(right_i)];    				
    			}
    		}
    		return -1;
    	}    	
    	
    	/**
    	 * @param i1
    	 * @param i2
    	 * @return true if i1, i2 are neighbors
    	 */
    	public boolean connectedMembers(int i1, int i2){
    		for (int i=0; i<size(); i++){
    			if (cycle[i]==i1){
    				if (cycle[leftIndex(i)]==i2) return true;
    				if (cycle[rightIndex(i)]==i2) return true;
    			}
    		}
    		return false;
    	}

    	/**
    	  * Returns the size and the 1-based atom numbers of this MolCycle 
    	  */
    	@Override
    	public String toString() {
    		StringBuffer buf = new StringBuffer();
    		// Atom numbers are printed 1-based, matching atom uids.
    		buf.append("Cycle: size=" + cycle.length + " [");
    		for (int i=0; i<cycle.length; i++)
    			buf.append(" "+(cycle[i]+1));
    		buf.append("]");
    		return buf.toString();
    	}
    	
    }
    
    /**
     * Constructs a new CycleManager object for a given molecule
     * @param mol
     */
    public CycleManager(MolCT_t mol){
        this.mol = mol;
        // clearAll leaves numRings() at -1 until findRingAtoms has run.
        clearAll();
    }
    
    public int numCycles() {
    	return cycles.size(); 
    }
    
    public int ignoredCycles() {
    	return ignored; 
    }
    
    /**
     * Gets the number of ring closures
     * @return an int number of ring closures
     */
    public int numRings() {
    	return num_ring_closures; 
    }
    
    /** 
     * Gets a number of cycles of particular size  
     * @param size
     * @return the number of MolCycles with size = cycle's sizes
     */
    public int numCycles(int size) {
    	int count = 0;
    	for(int i=0; i<cycles.size(); i++){
    		MolCycle cycle = cycles.get(i);
    		if (cycle.size()==size) count++;
    	}
    	return count;
    }
    
    /**
     * Cleans all found cycles
     */
    private void clearAll(){
    	cycles = new ArrayList<MolCycle>();
    	nras = null;
    	num_ring_closures = -1;
    	ignored = 0;
    }
    
    //=====================================================================
    // find cycles
    //======================================================================= 
    
    /**
     * Stores the cycle closed by reaching the already visited atom nindex
     * 
     * @param nindex - the visited atom that closes the cycle
     * @param cur_pos - current length of a cycle = index of current atom
     * @param track - visited atom nums in array
     * @throws CycleManagerException
     */
    public void storeCycle(int nindex, int cur_pos, short[] track) throws CycleManagerException {
    	
    	// position of the first atom of the cycle in the track
    	int ti = -1;

    	// search for nindex in current track
    	for (int i=0; i<cur_pos; i++){
    		// nindex is visited, so it lies on the current path at a position below cur_pos. The
    		// cycle is track[ti..cur_pos].
    		if (track[i]==nindex) {
    			ti=i;
    			break;
    		}
    	}
    	
    	// The constructor normalizes the cycle, so the duplicate test below can compare directly.
    	MolCycle new_cycle = new MolCycle(ti, cur_pos, track);
    	
    	// This limit is checked before the duplicate test, so even a duplicate arriving when the
    	// list holds more than MAX_CYCLES throws.
    	if (numCycles() > MAX_CYCLES)
    		throw new CycleManagerException("Too many rings");

    	// A linear scan per stored cycle. With check_for_duplicates false, duplicates are kept
    	// here and dropped after sorting in removeDuplicates.
    	if (check_for_duplicates) {
    		for (int i=0; i<numCycles(); i++){
    			if (new_cycle.equals(cycles.get(i))) return;
    		}
    	}

 	    // if ring-size > IGNORED_CYCLE_SIZE and there are already more than MAX_CYCLES cycles - skip storing   
	    if (new_cycle.size() > IGNORED_CYCLE_SIZE && numCycles() > MAX_CYCLES)
		    	ignored++;
	    else
		    	cycles.add(new_cycle);
    	 
    }
    
    /**
     * @param index
     * @return true if an atom with index is contained in any cycle
     */
    public boolean contains(int index) {
    	for(int i=0; i<cycles.size(); i++) {
    		MolCycle cycle = cycles.get(i);
    		if (cycle.contains(index)) return true;
    	}
    	return false;
    }
        
    /**
     * Sorts all created cycles
     * 1) by their size first, if the sizes are equal, then
     * 2) by their atoms.
     * If duplicates were not rejected when storing, they are removed here.
     */
	public void removeDuplicates() {
    	// Orders by size, then by atom index at each position. The subtractions cannot overflow
    	// because atom indices are shorts.
    	Comparator<MolCycle> c = new Comparator<MolCycle>() {
            @Override
            public int compare(MolCycle m1, MolCycle m2) {
                // size_1 - size_2
           	    int rv = m1.size() - m2.size();
           	    if (rv != 0) return rv;
           	    for (int i=0; i<m1.size(); i++) {
	           	    rv = m1.cycle[i] - m2.cycle[i];
	           	    if (rv != 0) return rv;
           	    }
            	return 0;
            }
        };
    	
    	// findBestRing and findBestRingNeighbor rely on this ascending size order.
    	Collections.sort(cycles, c);
    	
        if (!check_for_duplicates) {
	    	List<MolCycle> new_cycles = new ArrayList<MolCycle>(cycles.size());        
	    	// Equal cycles are adjacent after sorting, so comparing with the last kept cycle drops
	    	// every copy. The size-0 dummy lets the first cycle through.
	    	MolCycle prev_cycle = new MolCycle();     
	    	for(int i=0; i<cycles.size(); i++){
	    		MolCycle cycle = cycles.get(i);
	    		if (!cycle.equals(prev_cycle)) {
	    			new_cycles.add(cycle);
	    			prev_cycle = cycle;
	    		}	
	    	}	
	    	cycles = new_cycles;
        }
    }
        
    /**
     * Finds the best Ring in which the atoms i1 & i2 are neighbors
     * 
     * @param i1
     * @param i2
     * @return the atom index array of the best ring containing i1 & i2, or null
     */
    public short[] findBestRing(int i1, int i2) {
    	
    	// Scanning in ascending size, this returns the largest matching ring with fewer than 7
    	// atoms, or, if there is none, the smallest with 7 or more. Example: a bond in rings of
    	// sizes 5, 6 and 8 gives the 6-ring; a bond only in rings of 8 and 10 gives the 8-ring.
    	MolCycle best_ring = null;
    	
    	for (int i=0; i<numCycles(); i++) {
        	
    		MolCycle mc = cycles.get(i);

    		if (mc.connectedMembers(i1, i2)) {
    		
	    		if (best_ring == null)
	    			best_ring = mc;

	    		// stop at rings with 7 or more members
	    		if (mc.size() >= 7) 
	    			break;
    		
	    		best_ring = mc;
    		}
    	}	

    	return (best_ring == null) ? null : best_ring.indexArray();
    }
    
    /**
     * Finds the best neighbor of ring such that atoms with numbers :=i1 & i2 are neighbors
     * 
     * @param i1
     * @param i2
     * @return the best neighbor of the ring such that i1 and i2 are neighbors
     */
    public int findBestRingNeighbor(int i1, int i2) {
    	// Same selection rule as findBestRing, applied to the atom following i2. Returns -1 when
    	// no ring has i1 and i2 as neighbors.
    	int best_neighbor = -1;
    	for (int i=0; i<numCycles(); i++) {
    		MolCycle mc = cycles.get(i);
    		int i3 = mc.getConnectedNeighbor(i1,i2);
    		if (i3>=0) {
    			if (best_neighbor == -1) {
    				best_neighbor = i3;
    			}    		
	    		if (mc.size() >= 7) 
	    			return best_neighbor;
	    		best_neighbor = i3;
    		}	
    	}
    	return best_neighbor;
    }

    /**
     *  Returns the cycle counts followed by one line per cycle
     */
    @Override
    public String toString() {
		StringBuffer buf = new StringBuffer();
    	buf.append("CycleManager: numCycles="+cycles.size()+" numRingClosures="+num_ring_closures+" numIgnored="+ignored+"\n");
    	for (int i=0; i<cycles.size(); i++)
    		buf.append("\t" + cycles.get(i).toString() + "\n");
    	return buf.toString();
    }
    
    public String shortInfo() {
    	return "CycleManager: numCycles="+cycles.size()+" numRingClosures="+num_ring_closures+" numIgnored="+ignored;
    }
    
    /**
     * Depth-first search for cycles:
     * i) skip the atom if it was already handled (or, if nras is given, if it is a non-ring atom)
     * ii) mark it as handled and visited and put it on the track
     * iii) for every neighbor except the previous atom: store a cycle if the neighbor
     *      is visited, otherwise visit it
     * iv) clear the visited bit of the current atom
     * 
     * @param index - current atom
     * @param prev_index - previous atom
     * @param cur_pos - current length of sampling cycle 
     * @param current_track - visited atom nums in array
     * @param visited
     * @param handled
     * @param nras
     * @throws CycleManagerException
     */
    private void visitNeighbor(int index, int prev_index, int cur_pos, short[] current_track, 
									BitSet visited, BitSet handled, BitSet nras) throws CycleManagerException {
    	// With nras given (second pass), handled is set but not checked. An atom can then be
    	// entered again on every path through it, so many more cycles are found, each several
    	// times.
    	if (nras == null) {
    		// In the first pass each atom is entered once, so each ring-closing bond yields one
    		// cycle.
    		if (handled.get(index)) return;
    	}
    	else {
    		// skip atoms which are not in any ring
    		if (nras.get(index)) return;
    	}
    	
    	handled.set(index);
    	visited.set(index);
    	
    	// The track never needs more than num_atoms entries, because a path holds each atom once.
    	current_track[cur_pos] = (short)index;
    	int num_n = mol.getAtom(index).getNumBonds();
		for (int i=0; i<num_n; i++) {
			
			// atom uid = array index + 1
			Atom_t neighbor = mol.getAtom(index).getNeighbor(i);
			int nindex = neighbor.getUid() - 1;
			
		    // exclude the previous atom to prevent going back over the same bond
			if (nindex != prev_index) { 
				// visited marks only atoms on the current path, so a visited neighbor closes a
				// cycle back to it.
				if (visited.get(nindex)) {
							storeCycle(nindex, cur_pos, current_track);
				}
				else
					visitNeighbor(nindex, index, cur_pos + 1, current_track, visited, handled, nras);
			}
		} // end of neighbor loop

		// Cleared on backtrack so the atom can lie on other paths; handled stays set.
		visited.clear(index);

    } // end of visitNeighbor()
    
    /**
     * Finds all cycles of the molecule: a first pass determines the ring atoms,
     * a second pass restricted to the ring atoms collects the cycles
     * 
     * @return 0
     * @throws CycleManagerException
     */
    public int findRingAtoms() throws CycleManagerException {
    	
    	clearAll();
    	
    	int num_atoms = mol.getNumAtoms();
    	try {
    		
    		BitSet handled = new BitSet(num_atoms);
    		BitSet visited = new BitSet(num_atoms);
    		for (int i = 0; i < num_atoms; i++) {
    			if (!handled.get(i)) {
    				// Recursion depth can reach num_atoms.
    				short[] current_track = new short[num_atoms];
    				visitNeighbor(i, -1, 0, current_track, visited, handled, null);
    			}
    		}
    		
    		// nras - NOT ring atoms 
    		nras = new BitSet(num_atoms);
    		
    		// nras.size() is the bit capacity, a multiple of 64 and at least num_atoms, so bits
    		// past the last atom are set too. Only atom indices are ever queried.
    		for (int i=0; i<nras.size(); i++)
	    		if (!contains(i)) nras.set(i);
    		
    		// Taken from the first pass before the list is replaced.
    		num_ring_closures = numCycles();
 	
    		// second pass over the ring atoms only
    		cycles = new ArrayList<MolCycle>();
    		
        	handled = new BitSet(num_atoms);
        	visited = new BitSet(num_atoms);        	
        	// Each root's search marks every ring atom reachable from it as handled. Non-ring
        	// roots return at once.
        	for (int i=0; i<num_atoms; i++) {
    			if (!handled.get(i)) {
    				short[] current_track = new short[num_atoms];
    				visitNeighbor(i, -1, 0, current_track, visited, handled, nras);
    			}
    		}
                 
    		// Sorts the second-pass cycles; the best-ring lookups depend on this order.
    		removeDuplicates();
    		
    	} // try
    	
    	catch(CycleManagerException e) {
			Msg.error(e.toString());
        	// No partial results survive a failure, and numRings() is -1 again.
        	clearAll();
		    throw e;
    	}

    	// Always returns 0. Failures are reported only by the exception.
    	return(0);
    	
    }
    
}
