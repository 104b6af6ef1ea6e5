/*
 * Creates new annotations that copy the span of existing ones, driven by two configuration
 * parameters. initialize parses mapFrom and mapTo into groups of Mapping objects, each
 * parenthesised group adding one list, so the i-th mapFrom group is paired with the i-th mapTo
 * group by position. process walks each source annotation of each mapFrom entry. Where one
 * matches, it builds one annotation per target in the paired group through the low-level CAS,
 * carrying over begin, end and feature values. New annotations are indexed only after the walk
 * over that source type's index finishes.
 */
package com.ibm.langware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.UIMAFramework;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.CasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIndexRepository;
import org.apache.uima.cas.impl.LowLevelTypeSystem;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.cas.text.AnnotationIndex;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.InvalidXMLException;
import org.apache.uima.util.XMLInputSource;

public class MappingAnnotator extends CasAnnotator_ImplBase {

  private String[] _mapToInput;
  private String[] _mapFromInput;
  /**
   * One list per parenthesised group, in the order the groups appear across all parameter strings.
   */
  private final ArrayList<List<Mapping>> _mapFrom = new ArrayList<List<Mapping>>();
  private final ArrayList<List<Mapping>> _mapTo = new ArrayList<List<Mapping>>();

  private LowLevelCAS llCas;
  private LowLevelTypeSystem llTypeSystem;
  private LowLevelIndexRepository llIdRepo;

  private int ll_fcode_begin;
  private int ll_fcode_end;

  /**
   * Addresses of annotations created but not yet indexed; emptied after each source mapping's
   * batch is added.
   */
  private ArrayList<Integer> ll_addr_list;


  @Override
  public void initialize(UimaContext aContext) throws ResourceInitializationException {
    super.initialize(aContext);
    
    _mapFromInput = (String[])aContext.getConfigParameterValue("mapFrom");
    _mapToInput = (String[])aContext.getConfigParameterValue("mapTo");
    ll_addr_list  = new ArrayList<Integer>();
    

    // Both parameters must be set; a missing one leaves its array null and the loop throws
    // NullPointerException.
    for (String mapping:_mapFromInput) {
      parse(mapping,_mapFrom);
    }
    for (String mapping:_mapToInput) {
      parse(mapping,_mapTo);
    }
  }



  @Override
  public void process(CAS cas) throws AnalysisEngineProcessException {
    llCas = cas.getLowLevelCAS();
    TypeSystem ts = cas.getTypeSystem();
    llIdRepo = llCas.ll_getIndexRepository();
    llTypeSystem = llCas.ll_getTypeSystem();

    int begin = 0;
    int end = 0;

    // Every mapFrom group needs a mapTo group at the same position, or _mapTo.get(i) throws
    // IndexOutOfBoundsException.
    for (int i=0; i<_mapFrom.size(); i++) {

      for (Mapping mapFrom:_mapFrom.get(i)) {
        Type mapFromType = ts.getType(mapFrom.getName());

        try {
          AnnotationIndex<?> annotationIndex = cas.getAnnotationIndex(mapFromType);
          FSIterator<?> fsIterator = annotationIndex.iterator();

          while (fsIterator.isValid()) {

            FeatureStructure fs = fsIterator.get();
            // A source mapping without a value takes every annotation of its type; one with a
            // value takes only those whose feature's string form equals it.
            if (mapFrom.getFeatureValue() == null ||
                mapFrom.getFeatureValue().equals(fs.getFeatureValueAsString(mapFromType.getFeatureByBaseName(mapFrom.getFeature())))) {
              begin = ((AnnotationFS)fs).getBegin();
              end = ((AnnotationFS)fs).getEnd();

              for (Mapping mapToType:_mapTo.get(i)) {
                int lowLevelCode = getLowLevelTypeCode(mapToType.getName());
                // Targets whose type code is not positive are skipped; UIMA's low-level type
                // system returns 0 for an unknown type name.
                if (lowLevelCode > 0) {
                  int llAddr = llCas.ll_createFS(lowLevelCode);
                  // Feature codes are looked up by full name "Type:feature", so the target type
                  // must declare begin and end as well as any copied feature.
                  ll_fcode_begin = getLowLevelFeatureCode(mapToType.getName() + ":begin");
                  ll_fcode_end = getLowLevelFeatureCode(mapToType.getName() + ":end");
                  llCas.ll_setIntValue(llAddr,ll_fcode_begin,begin);
                  llCas.ll_setIntValue(llAddr,ll_fcode_end,end);

                  // The source's feature is copied to a feature of the same base name on the
                  // target: the literal value when the source mapping has one, otherwise the value
                  // read from the source annotation. With mapFrom "(Salary:value)" and mapTo
                  // "(Pay)", each Salary annotation gets a Pay annotation with the same span and
                  // Pay:value set to its value.
                  if (mapFrom.getFeatureValue() != null) {
                    int fcode = getLowLevelFeatureCode(mapToType.getName() + ":" + mapFrom.getFeature());
                    llCas.ll_setStringValue(llAddr,fcode, mapFrom.getFeatureValue());
                  }
                  else if (mapFrom.getFeature() != null) {
                    int fcode = getLowLevelFeatureCode(mapToType.getName() + ":" + mapFrom.getFeature());
                    llCas.ll_setStringValue(llAddr,fcode, fs.getFeatureValueAsString(mapFromType.getFeatureByBaseName(mapFrom.getFeature())));
                  }

                  // The target's own Type:feature=value sets a constant on every annotation
                  // created for it.
                  if (mapToType.getFeatureValue() != null) {
                    int fcode = getLowLevelFeatureCode(mapToType.getName() + ":" + mapToType.getFeature());
                    llCas.ll_setStringValue(llAddr,fcode, mapToType.getFeatureValue());
                  }
                  ll_addr_list.add(llAddr);
                }
              }
            }
            fsIterator.moveToNext();
          }
        }
        catch (NullPointerException e){
          // Pending addresses are dropped so they are not indexed by a later call.
          ll_addr_list.clear();
          throw new AnalysisEngineProcessException(e);
        }

        try {

          // Adding only after the iteration leaves the index being walked unchanged during the
          // walk.
          llIdRepo = llCas.ll_getIndexRepository();
          for (int addr:ll_addr_list) {
            llIdRepo.ll_addFS(addr);
          }
          ll_addr_list.clear();
        }
        catch (NullPointerException e) {
        }

      }
    }

  }




  private int getLowLevelTypeCode(String typeName) {
    int code = llTypeSystem.ll_getCodeForTypeName(typeName);
    return code;
  }


  private int getLowLevelFeatureCode(String featureName) {
    int code = llTypeSystem.ll_getCodeForFeatureName(featureName);
    return code;
  }



  public static void main(String[] args) {

    try {
      // Built by UIMA from its descriptor, which supplies the context with mapFrom and mapTo.
      AnalysisEngine ma = UIMAFramework.produceAnalysisEngine(UIMAFramework.getXMLParser().parseResourceSpecifier(
          new XMLInputSource(MappingAnnotator.class.getResource("/desc/MappingAnnotator.xml"))));
      ma.process(ma.newCAS());
    }                                             
    catch (AnalysisEngineProcessException e) {e.printStackTrace();}
    catch (InvalidXMLException | IOException e) {e.printStackTrace();}
    catch (ResourceInitializationException e) {e.printStackTrace();
    }
  }


  private void parse(String expr, List<List<Mapping>> mappings) {
    assert expr!=null && expr.length()>0;

    // Matches a '(' followed by characters other than '(' up to a ')'; text outside parentheses is
    // ignored.
    Pattern groupPattern = Pattern.compile("(\\([^\\(]+\\))");
    Matcher groupMatcher = groupPattern.matcher(expr);
    while (groupMatcher.find()) {
      String matched = expr.substring(groupMatcher.start(), groupMatcher.end());
      // Tokens are runs of characters other than comma and parentheses, and spaces are kept, so
      // "(A, B)" yields " B", whose type name starts with a space and matches no type.
      Pattern tokenPattern = Pattern.compile("([^,\\(\\)]+)");
      Matcher tokenMatcher = tokenPattern.matcher(matched);
      ArrayList<Mapping> list = new ArrayList<Mapping>();
      while (tokenMatcher.find()) {
        String token = matched.substring(tokenMatcher.start(), tokenMatcher.end());
        list.add(Mapping.compile(token));
      }
      list.trimToSize();

      mappings.add(list);
    }
  }
}
