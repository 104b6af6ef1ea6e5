package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import scala.xml._

class CrawlDataNotRecognizedException(crawlDataNode: Node)
  extends Exception("Crawl Data is bad or is of un-recognized format.")
