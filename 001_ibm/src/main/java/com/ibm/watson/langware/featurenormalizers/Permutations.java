/*
 * Builds every non-empty subset of a list, one per bit pattern from 1 to 2^n-1, with each subset
 * keeping the list's element order.
 */
package com.ibm.watson.langware.featurenormalizers;

import java.util.LinkedList;
import java.util.List;

/**
 * Permutation utility methods.
 */
public class Permutations <T>
{
     private List <T> originalList;
     public Permutations(List <T> originalList) {
            this.originalList = originalList;
     }
 
     // builds every non-empty subset of the list, one per bit pattern
     public List <List <T>> getPermutations() {
            List<List<T>> permutations = new LinkedList<List<T>> ();
 
            int size = originalList.size();
            // For 3 elements the threshold is 7, which gives 7 subsets; an empty list gives 0, so
            // the result is empty.
            int threshold = Double.valueOf(Math.pow(2, size)).intValue() - 1;
            for (int i = 1; i <= threshold; i++) {
                   LinkedList<T> individualPermuations = new LinkedList<T> ();
                   int clonedI = i;
                   // The lowest bit maps to the last element. Example with [a,b,c] and i=5 (101):
                   // c is added, b is skipped, and a is added first, giving [a,c].
                   for (int count = size - 1; count >= 0; count--) {
                          if ((clonedI & 1) != 0) {
                                 individualPermuations.addFirst (originalList.get(count));
                          }
                          clonedI >>>= 1;
                   }
                   permutations.add (individualPermuations);
            }
            return permutations;
}
}
