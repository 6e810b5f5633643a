PREFIX : <http://example.org/> 
DELETE { ?x :knows ?y } 
INSERT { ?x a :Professor . ?y a :Student } 
WHERE { ?x :knows ?y }
