/*
 * Tests whether the matrix built by LinearNumericEquationSolver.getCoefficients is feasible by
 * pivoting row by row, editing the array in place. Each row is pivoted on its first nonzero
 * variable column if it has one. Otherwise it is pivoted on a positive slack column that keeps
 * earlier slack-pivoted rows' constants non-negative. Rows below the pivot are re-signed so that
 * their constants stay non-negative. The method returns false as soon as a row can be neither
 * pivoted nor accepted as the all-zero row, and true once every row is handled.
 */
package com.ibm.watson.pml.spl.analysis.linearequation;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.logging.Logger;

public class SimplexAlgorithm {
	public static final String className = SimplexAlgorithm.class.getName();
    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
 
    private static final String sourceClass = "SimplexAlgorithm";
    
    public static boolean intersects(LinearNumericEquationSolver.Coefficients coefficients) { 
    	final String methodName = "hasIntersection(Coefficients)"; 
    
    	// isV[i] marks that row i was pivoted on a slack column; only such earlier rows are
    	// checked before a later slack pivot.
    	boolean[] isV = new boolean[coefficients.numberOfVs];
    	
    	double[][] data = coefficients.array;
    	
    	for (int i = 0; i < data.length; i++) {
    		// Starts at the variable count because slack columns are reached only after every
    		// variable column of the row was zero.
    		int zeroCount = coefficients.numberOfVariables;    		
    		for (int j = 0; j < data[0].length - 2; j++) {
    			if (j<coefficients.numberOfVariables && data[i][j] != 0) {
    				for (int k = 0; k < data.length; k++) {
    					if (k!=i) {
    						// Elimination step: adding factor times the pivot row clears column j
    						// in row k across all columns, the constant and e columns included.
    						double factor = -data[k][j]/data[i][j];
    						for (int l = 0; l < data[0].length; l++) {
    							data[k][l] = factor*data[i][l]+data[k][l];
    						}
    						
    						// keep the constant column of the rows below non-negative
    						if (k>i && (data[k][data[0].length-2]<0 || data[k][data[0].length-2]==0 && data[k][data[0].length-1]<0)) {
    							for (int l = 0; l < data[0].length; l++) {
    		    					data[k][l] = data[k][l] == 0 ? 0 : -data[k][l];
    		    				}
    						}
    					}
    				}
    				isV[i] = false;
    				break;
    			} else {
    				if (j < coefficients.numberOfVariables) {
    					continue;
    				}
    				
    				if (data[i][j] > 0) {
    					boolean moveToNextPositiveNumber = false;
    					// Trial pivot: computes what the constant and e of each earlier
    					// slack-pivoted row would become, and rejects this column if a constant
    					// would turn negative or stay zero with negative e.
    					for (int k=0; k<i; k++) {
    						if (isV[k]) {
    							double factor = -data[k][j]/data[i][j];
    							double c = factor*data[i][data[0].length-2]+data[k][data[0].length-2];
    							double e = factor*data[i][data[0].length-1]+data[k][data[0].length-1];
    							if (c<0 || c==0 && e < 0) {
    								moveToNextPositiveNumber = true;
    								break;
    							}
    						}
    					}
    					
    					if(!moveToNextPositiveNumber) {
    						for (int k = 0; k < data.length; k++) {
    	    					if (k!=i) {
    	    						double factor = -data[k][j]/data[i][j];
    	    						for (int l = 0; l < data[0].length; l++) {
    	    							data[k][l] = factor*data[i][l]+data[k][l];
    	    						}
    	    						
    	    						// keep the constant column of the rows below non-negative
    	    						if (k>i && (data[k][data[0].length-2]<0 || data[k][data[0].length-2]==0 && data[k][data[0].length-1]<0)) {
    	    							for (int l = 0; l < data[0].length; l++) {
    	    		    					data[k][l] = data[k][l] == 0 ? 0 : -data[k][l];
    	    		    				}
    	    						}
    	    					}
    	    				}
    	    				isV[i] = true;
    						break;
    					}
    				}
    				
    				if (data[i][j] < 0) {
    					boolean hasPositiveVs = false;
    					for (int l = coefficients.numberOfVariables; l < data[0].length - 2; l++) {
    						if (data[i][l] > 0) {
    							hasPositiveVs = true;
    						}
    					}
    					// With no positive slack in the row, a row whose constant is negative, or
    					// zero with e <= 0, is negated and the same column revisited; any other
    					// such row cannot hold, so the result is false.
    					if (!hasPositiveVs) {
    						if (data[i][data[0].length-2] < 0 || 
    							(data[i][data[0].length-2] == 0 && data[i][data[0].length-1]<=0) ) {
    								for (int l = 0; l < data[0].length; l++) {
    									data[i][l] = data[i][l] == 0 ? 0 : -data[i][l];
    								}
    								
    								// reset J counter;
    								j--;
    							} else {
    								return false;
    							}
    					}
    				} 
    				
    				if (data[i][j] == 0) {
    					zeroCount++;
    				}
    				
    				
    				// At the last slack column no pivot was taken; the row is accepted only if
    				// every coefficient is zero and both the constant and e are zero, that is 0 =
    				// 0.
    				if (j == data[0].length - 3) {
    					if (zeroCount == data[0].length - 2) {
    						if (data[i][data[0].length-2] == 0 && data[i][data[0].length-1] == 0) {
    							break;
    						} else {
    							return false;
    						}
    					} else {
    						return false;
    					}
    				}
    			}
    		}
    	}
    	
    	return true;
    }   
}
