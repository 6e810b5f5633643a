PREFIX dbo: <http://cyrelor.org/ontology/> 
PREFIX res: <http://cyrelor.org/resource/> 
DELETE { res:Berlin dbo:leaderName ?leader } 
INSERT { res:Berlin dbo:leaderName res:Jane_Doe } 
WHERE { res:Berlin dbo:leaderName ?leader } 
