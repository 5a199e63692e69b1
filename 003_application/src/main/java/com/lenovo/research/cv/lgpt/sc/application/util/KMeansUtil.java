/*
 * Clusters text feature vectors with k-means++ under cosine distance. It then picks, per cluster,
 * the members closest to that cluster's center. calCentroids produces the clusters that
 * kNearestPoints consumes, and both use the same CosineDistance so ranking matches clustering.
 */
package com.lenovo.research.cv.lgpt.sc.application.util;

import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.TextFeature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMeansUtil {

    private static final Logger log = LoggerFactory.getLogger(KMeansUtil.class);

    //compute centroids, get clustered documents
    public static List<CentroidCluster<TextFeature>> calCentroids(List<TextFeature> docs, int k){
        int maxIter;
        // Large inputs get fewer iterations to bound running time: 10001 documents run at most 10
        // passes, and 10000 run at most 20.
        if(docs.size() > 10000){
            maxIter = 10;
        } else {
            maxIter = 20;
        }
        // The commons-math clusterer rejects a k larger than the number of documents, so callers
        // must keep k at or below docs.size().
        KMeansPlusPlusClusterer<TextFeature> kmeans = new KMeansPlusPlusClusterer<>(k, maxIter, new CosineDistance());
        return kmeans.cluster(docs);
    }

    //compute k nearest points from centers
    public static List<List<TextFeature>> kNearestPoints(List<CentroidCluster<TextFeature>> clusters, int k){
        List<List<TextFeature>> res = new ArrayList<>();
        DistanceMeasure distanceMeasure = new CosineDistance();

        for(CentroidCluster<TextFeature> cluster : clusters){
            log.info("current cluster contains {} points", cluster.getPoints().size());
            double[] center = cluster.getCenter().getPoint();
            List<TextFeature> points = cluster.getPoints();
            // Sorts the cluster's own point list in place, so the cluster keeps the new
            // ascending-distance order after this call.
            points.sort(Comparator.comparingDouble(c -> distanceMeasure.compute(center, c.getPoint())));
            List<TextFeature> kNearest = new ArrayList<>();
            // A cluster with fewer than k points contributes all of its points; an empty cluster
            // contributes an empty list rather than being skipped.
            for(int i = 0; i < k && i < points.size(); ++i){
                kNearest.add(points.get(i));
            }
            res.add(kNearest);
        }

        return res;
    }

    /**
     * The result ranges from 0 for vectors pointing the same way to 2 for opposite ones. For
     * example, (1,1) against (2,2) gives 0, and (1,0) against (0,1) gives 1.
     */
    public static class CosineDistance implements DistanceMeasure{
        @Override
        public double compute(double[] a, double[] b) throws DimensionMismatchException {
            double dotProduct = 0.0;
            double normA = 0.0;
            double normB = 0.0;

            // The loop runs over a's length only, so b must be at least as long as a.
            for (int i = 0; i < a.length; ++i) {
                dotProduct += a[i] * b[i];
                normA += a[i] * a[i];
                normB += b[i] * b[i];
            }

            // A zero vector has no direction, so it is treated as distance 1, the same as an
            // orthogonal vector, instead of dividing by zero.
            if (normA == 0 || normB == 0) {
                return 1.0;
            }

            double cosineSimilarity = dotProduct / (Math.sqrt(normA) * Math.sqrt(normB));

            return 1 - cosineSimilarity;
        }
    }
}
